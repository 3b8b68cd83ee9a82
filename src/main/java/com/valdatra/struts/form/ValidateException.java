package com.valdatra.struts.form;

/**
 * Thrown by a Validate when a value is rejected; the message is shown to the user.
 */
public class ValidateException extends Exception {

    public ValidateException(String msg) {
        super(msg);
    }
}
