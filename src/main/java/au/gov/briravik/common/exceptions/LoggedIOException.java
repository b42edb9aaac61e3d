/*
 * An IOException that logs itself under a given category when built. It keeps an optional cause in
 * its own field, which getCause returns.
 */
package au.gov.briravik.common.exceptions;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.Logs;

import java.io.IOException;

/**
 * Generic IO Exception with logging and cause
 */
public class LoggedIOException extends IOException
{
    /**
     * Null unless the three-argument constructor supplied a cause.
     */
    Throwable m_cause = null;

    public LoggedIOException(CsiLogCategory category, String message, Throwable cause)
    {
        super(message);
        m_cause = cause;
        Logs.log(category, message, this);
    }

    public LoggedIOException(CsiLogCategory category, String message)
    {
        super(message);
        Logs.log(category, message, this);
    }

    /**
     * Overridden so the stored cause is visible through the standard Throwable accessor.
     */
    public Throwable getCause()
    {
        return m_cause;
    }
}
