/*
 * A checked exception that logs itself when built and keeps an optional cause in m_cause.
 * Constructors without a category log under DEFAULT. Constructors without a message log the
 * NO_MESSAGE text, while getMessage itself stays null.
 */
package au.gov.briravik.common.exceptions;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.Logs;

/**
 * Generic Exception with logging and cause
 */
public class LoggedException extends Exception
{
    static final String NO_MESSAGE = "<details not available>";
    Throwable m_cause = null;

    public LoggedException()
    {
        // The implicit super() leaves getMessage null; only the log entry carries the placeholder.
        Logs.log(CsiLogCategory.DEFAULT, NO_MESSAGE, this);
    }

    public LoggedException(Throwable cause)
    {
        super();
        // The cause is stored before logging, so it is already set on the instance that is passed
        // to Logs.log.
        m_cause = cause;
        Logs.log(CsiLogCategory.DEFAULT, NO_MESSAGE, this);
    }

    public LoggedException(String message, Throwable cause)
    {
        super(message);
        m_cause = cause;
        Logs.log(CsiLogCategory.DEFAULT, message, this);
    }

    public LoggedException(String message)
    {
    	super(message);
    	Logs.log(CsiLogCategory.DEFAULT, message, this);
    }

    public LoggedException(CsiLogCategory category, String message, Throwable cause)
    {
        super(message);
        m_cause = cause;
        Logs.log(category, message, this);
    }

    public LoggedException(CsiLogCategory category, String message)
    {
        super(message);
        Logs.log(category, message, this);
    }

    /**
     * Returns only m_cause; the cause slot of the Throwable base class is never filled by these
     * constructors.
     */
    public Throwable getCause()
    {
        return m_cause;
    }
}
