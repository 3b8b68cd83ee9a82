package com.valdatra.example;

import com.valdatra.struts.form.Validate;
import com.valdatra.struts.form.ValidateException;
import com.valdatra.util.Util;

/**
 * A field validator of the example: zlValidate="com.valdatra.example.ValidateRange(0-130)" takes
 * whole numbers from 0 to 130; text that is no number is left to the form's own conversion.
 */
public class ValidateRange implements Validate {

    public void validate(Object vo, String property, Object value, String arg) throws Exception {
        Integer number = Util.toInteger((String) value, null);
        int dash = arg.indexOf("-");
        if (number != null && (number.intValue() < Integer.parseInt(arg.substring(0, dash))
                || number.intValue() > Integer.parseInt(arg.substring(dash + 1)))) {
            throw new ValidateException("must be from " + arg.substring(0, dash) + " to " + arg.substring(dash + 1));
        }
    }
}
