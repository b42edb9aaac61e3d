/*
 * An unchecked exception that logs itself when built, using the DEFAULT category unless one is
 * given. Unlike the other logged exceptions, it passes the cause to the superclass, so the
 * standard Throwable cause chain holds it.
 */
package au.gov.briravik.common.exceptions;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.Logs;

/**
 * Generic RuntimeException with logging and cause
 */
public class LoggedRuntimeException extends RuntimeException
{
    /**
     * Text logged by constructors that take no message.
     */
    static final String NO_MESSAGE = "<details not available>";

    public LoggedRuntimeException()
    {
        Logs.log(CsiLogCategory.DEFAULT, NO_MESSAGE, this);
    }

    public LoggedRuntimeException(Throwable cause)
    {
        // With a non-null cause, super(cause) sets getMessage to cause.toString(), yet the log
        // still records NO_MESSAGE.
        super(cause);
        Logs.log(CsiLogCategory.DEFAULT, NO_MESSAGE, this);
    }

    public LoggedRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
        Logs.log(CsiLogCategory.DEFAULT, message, this);
    }

    public LoggedRuntimeException(String message)
    {
    	super(message);
    	Logs.log(CsiLogCategory.DEFAULT, message, this);
    }

    public LoggedRuntimeException(CsiLogCategory category, String message, Throwable cause)
    {
        // Message and cause both go to the superclass, so getMessage and getCause work without
        // extra fields.
        super(message, cause);
        Logs.log(category, message, this);
    }

    public LoggedRuntimeException(CsiLogCategory category, String message)
    {
        super(message);
        Logs.log(category, message, this);
    }

}
