package au.gov.briravik.clapi.asn1.coders;

import au.gov.briravik.common.exceptions.LoggedRuntimeException;

/**
 * Unchecked encoder failure. Both constructors pass straight to LoggedRuntimeException.
 */
public final class EncoderRuntimeException extends LoggedRuntimeException {
    /**
     * Constructor that accepts an error message.
     */
    public EncoderRuntimeException(String errorMessage)
    {
        super(errorMessage);
    }
    /**
     * Constructor that accepts an error message and a nested exception.
     */
    public EncoderRuntimeException(String message, Throwable e)
    {
        super(message, e);
    }
}
