/*
 * A SignatureException that logs itself under a given category when built. It keeps an optional
 * cause in m_cause and exposes it through getCause, so it can be thrown where signature checks
 * fail.
 */
package au.gov.briravik.common.exceptions;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.Logs;

import java.security.SignatureException;

/**
 * Generic Signature Exception with logging and cause
 */
public class LoggedSignatureException extends SignatureException
{
    Throwable m_cause = null;

    public LoggedSignatureException(CsiLogCategory category, String message, Throwable cause)
    {
        // Only the message reaches the superclass; the cause is kept separately below.
        super(message);
        m_cause = cause;
        Logs.log(category, message, this);
    }

    public LoggedSignatureException(CsiLogCategory category, String message)
    {
        super(message);
        Logs.log(category, message, this);
    }

    public Throwable getCause()
    {
        return m_cause;
    }
}
