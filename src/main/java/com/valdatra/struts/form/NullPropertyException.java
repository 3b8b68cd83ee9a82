package com.valdatra.struts.form;

/**
 * Thrown when a DynaObjectForm is read or written without a value object.
 */
public class NullPropertyException extends RuntimeException {

    public NullPropertyException(String msg) {
        super(msg);
    }
}
