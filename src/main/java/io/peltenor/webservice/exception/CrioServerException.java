package io.peltenor.webservice.exception;

import java.io.Serializable;

/**
 * The server exception containing the server error
 *
 */
public class CrioServerException extends Exception implements Serializable {


    /**
     * Server error
     */
    protected String error;

    /**
     * The JSON containing the request rejected
     */
    protected String jsonRequest;



    /**
     * Constructor
     * @param error The server error
     */
    public CrioServerException(String error) {
        // No message is passed to Exception, so getMessage() returns null; the text lives only in
        // error.
        super();
        this.setError(error);
    }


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
        // Concatenation prints "null" for the request part until setJsonRequest has been called.
        return "Server Exception: " + this.getError() + " -> JSON REQUEST: " + this.getJsonRequest();
    }
}
