/*
 * An Error that logs itself under the given category as soon as it is built. It keeps an optional
 * cause, which getCause returns.
 */
package au.gov.briravik.common.exceptions;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.Logs;

/**
 * Generic Error with logging and cause
 */
public class LoggedError extends Error
{
    /**
     * Stays null when the two-argument constructor is used.
     */
    Throwable m_cause = null;

    public LoggedError(CsiLogCategory category, String message, Throwable cause)
    {
        super(message);
        m_cause = cause;
        // Logging happens in the constructor, so an instance is logged even if it is never thrown.
        Logs.log(category, message, this);
    }

    public LoggedError(CsiLogCategory category, String message)
    {
        super(message);
        Logs.log(category, message, this);
    }

    public Throwable getCause()
    {
        return m_cause;
    }
}
