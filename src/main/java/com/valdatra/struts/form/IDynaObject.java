package com.valdatra.struts.form;

import java.util.Vector;

/**
 * A value object of a DynaObjectForm that customises how its properties are parsed, validated,
 * checked and offered as select options. Each hook answers with its "no custom" value to leave
 * the form's own behaviour in place.
 */
public interface IDynaObject {

    public static final String S_NO_CUSTOM_PARSE_OBJECT_VALUE = "ZL_NO_CUSTOM_PARSE_OBJECT_VALUE";

    public static final String S_NO_CUSTOM_PARSE_EXCEPTION = "ZL_NO_CUSTOM_PARSE_EXCEPTION";

    public static final String S_NO_CUSTOM_VALIDATE_EXCEPTION = "ZL_NO_CUSTOM_VALIDATE_EXCEPTION";

    public static final String S_NO_CUSTOM_CHECK_IS_REQUIRED = "ZL_NO_CUSTOM_CHECK_IS_REQUIRED";

    /**
     * @return the parsed value, or S_NO_CUSTOM_PARSE_OBJECT_VALUE
     */
    public Object parseObjectValue(Class propertyType, String decodedKey, Object value) throws Exception;

    /**
     * @return the error message, or S_NO_CUSTOM_PARSE_EXCEPTION
     */
    public String handleParseObjectValueException(Class propertyType, String decodedKey, Object value, Exception ex);

    /**
     * Runs before the property's validator; throws to reject the value.
     */
    public void validateObjectValue(Class propertyType, String decodedKey, Object value) throws Exception;

    /**
     * @return the error message, or S_NO_CUSTOM_VALIDATE_EXCEPTION
     */
    public String handleValidateObjectValueException(Class propertyType, String decodedKey, Object value, Exception ex);

    /**
     * @return the error message, or null or S_NO_CUSTOM_CHECK_IS_REQUIRED
     */
    public String checkIsRequired(Class propertyType, String decodedKey, Object value);

    /**
     * @return the {value, label} options of the list, or null
     */
    public Vector getSelectOptionValues(String optionsList);
}
