package com.valdatra.example;

import com.valdatra.struts.taglib.ZSpanTag;

import java.util.Vector;

/**
 * The example's span (and write) tag.
 */
public class ExampleSpanTag extends ZSpanTag {

    public Vector getSelectOptionValues(String optionsList) {
        return ExampleAction.options(optionsList);
    }
}
