package au.gov.briravik.clapi.common;

import au.gov.briravik.common.exceptions.LoggedRuntimeException;

/**
 * Exception that is thrown when an attempt is made to create an Oid with an invalid String.
 */
public class InvalidOidException extends LoggedRuntimeException {

    public InvalidOidException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause alongside the message.
     */
    public InvalidOidException(String message, Throwable e) {
        super(message, e);
    }


}
