package com.valdatra.example;

import com.valdatra.customtag.EntityDisplayTag;
import com.valdatra.entity.Entity;
import com.valdatra.util.jsp.JspMerge;

import java.util.Vector;

import javax.servlet.jsp.JspTagException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * The example's entity display tag: id names an entity of the merge object, property its
 * property.
 */
public class ItemDisplayTag extends EntityDisplayTag {

    public Object getPropertyValue() throws JspTagException {
        return value(m_merge, m_Id, m_Property);
    }

    public Vector getGlobalSelectOptions(String selectOptionsList) {
        return ExampleAction.options(selectOptionsList);
    }

    /**
     * The property of the merge's entity; null when the merge has no such entity.
     */
    static Object value(JspMerge merge, String id, String property) throws JspTagException {
        Entity entity = (merge == null) ? null : merge.getEntity(id);
        try {
            return (entity == null) ? null : PropertyUtils.getProperty(entity, property);
        } catch (Exception e) {
            throw new JspTagException("No property " + id + "." + property + ": " + e);
        }
    }
}
