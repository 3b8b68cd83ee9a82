/*
 * Search tag for Item, used by `ExampleAction.search` with a fresh Item. Values are read through
 * `ItemDisplayTag.value`, options come from `ExampleAction.options`, and posted criteria are
 * parsed into the Item through `Item.set`.
 */
package com.valdatra.example;

import com.valdatra.customtag.EntitySearchTag;
import com.valdatra.customtag.input.InputObject;
import com.valdatra.entity.Entity;

import java.util.Vector;

import javax.servlet.jsp.JspTagException;

/**
 * The example's entity search tag for Item properties.
 */
public class ItemSearchTag extends EntitySearchTag {

    public Object getPropertyValue() throws JspTagException {
        return ItemDisplayTag.value(m_merge, m_Id, m_Property);
    }

    public Vector getGlobalSelectOptions(String selectOptionsList) {
        return ExampleAction.options(selectOptionsList);
    }

    public Object setPropertyValue(Entity entity, InputObject input) throws Exception {
        return ((Item) entity).set(input.getPropertyName(), input.getFilter(), input.getNewValue());
    }
}
