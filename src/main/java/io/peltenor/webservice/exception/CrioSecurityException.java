package io.peltenor.webservice.exception;

/**
 * The server refused the caller: a wrong password, or a security token that is missing, unknown or
 * expired. The app answers it with a new login.
 */
public class CrioSecurityException extends CrioWebServiceException {

    /**
     * Constructor
     * @param error The server error
     */
    public CrioSecurityException(String error) {
        super(error);
    }
}
