/*
 * Checked exception that carries a webservice error text and, optionally, the JSON of the rejected
 * request, both held in mutable fields that toString joins into one message.
 */
package io.peltenor.webservice.exception;

import java.io.Serializable;

/**
 * The webservice exception
 * 
 */
public class CrioWebServiceException extends Exception implements Serializable {


    /**
     * Webservice error
     */
    protected String error;


    /**
     * The JSON containing the request rejected
     */
    protected String jsonRequest;


    /**
     * Constructor
     * @param error The webservice error
     */
    public CrioWebServiceException(String error) {
        // The no-argument super() leaves getMessage() null, so the error text shows only through
        // getError and toString.
        super();
        this.setError(error);
    }

    /**
     * Stays null unless setJsonRequest is called, and toString then prints "null".
     */
    public String getJsonRequest() {
        return jsonRequest;
    }

    public void setJsonRequest(String jsonRequest) {
        this.jsonRequest = jsonRequest;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "Webservice Exception: " + this.getError() + " -> JSON REQUEST: " + this.getJsonRequest();
    }
    
}
