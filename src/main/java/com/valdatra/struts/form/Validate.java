package com.valdatra.struts.form;

/**
 * A field validator. DynaObjectForm loads it by the field's validation setting: "Name(arg)" gives
 * com.valdatra.struts.form.ValidateName, and a dotted name is taken as the full class name.
 */
public interface Validate {

    /**
     * @param vo the form's value object
     * @param property the property being set
     * @param value the value as entered
     * @param arg the text between the brackets, or null
     * @throws ValidateException with the message for the user when the value is rejected
     */
    public void validate(Object vo, String property, Object value, String arg) throws Exception;
}
