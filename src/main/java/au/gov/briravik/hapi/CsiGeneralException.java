/*
 * Logged exception that carries an ErrorCode under a caller-chosen log category, with the code's
 * number and description appended to the message.
 */
package au.gov.briravik.hapi;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedException;

/**
 * A general CSI exception has occurred.
 * 
 */
public class CsiGeneralException extends LoggedException
{
	private ErrorCode m_errorCode = ErrorCode.UNDEFINED;

	public CsiGeneralException(ErrorCode errorCode, CsiLogCategory logCategory,
            String message)
	{
		// For example, ENCRYPTION_CERT_NOT_VALID appends " (HAPI errorCode = 10, Encryption
		// certificate is not valid).".
		super(logCategory, message + " (HAPI errorCode = " + errorCode.getErrorCode() + ", " + errorCode.getDescription() + ").");
		m_errorCode = errorCode;
	}

	public CsiGeneralException(ErrorCode errorCode, CsiLogCategory logCategory,
            String message, Throwable cause)
	{
		super(logCategory, message + " (HAPI errorCode = " + errorCode.getErrorCode() + ", " + errorCode.getDescription() + ").", cause);
		m_errorCode = errorCode;
	}

	/**
	 * Subclasses inherit this, so callers get the integer code from any of them.
	 */
	public int getErrorCode()
	{
		return m_errorCode.getErrorCode();
	}
}
