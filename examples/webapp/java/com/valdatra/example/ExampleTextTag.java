/*
 * A text field tag whose select options come from `ExampleAction.options`.
 */
package com.valdatra.example;

import com.valdatra.struts.taglib.ZTextTag;

import java.util.Vector;

/**
 * The example's zl text field.
 */
public class ExampleTextTag extends ZTextTag {

    public Vector getSelectOptionValues(String optionsList) {
        return ExampleAction.options(optionsList);
    }
}
