/*
 * Reports a cancelled operation as a logged exception filed under the HAPI log category, carrying
 * an ErrorCode and a count of invalid password attempts. Each constructor appends the code's
 * integer and description to the message, stores the code, and sets the attempt count to the given
 * value or to zero.
 */
package au.gov.briravik.hapi;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedException;

/**
 * A user cancelled the operation.
 * 
 */
public class CancelledOperationException extends LoggedException
{

	/**
	 * Every constructor overwrites this default; a null errorCode throws NullPointerException
	 * while the message is built, before this assignment.
	 */
	private ErrorCode m_errorCode = ErrorCode.UNDEFINED;
	private int m_invalidPasswordAttempts;

	public CancelledOperationException(ErrorCode errorCode, String message)
	{
		// For example, message "Stopped" with USER_CANCELS_IN_HAPI becomes "Stopped (HAPI
		// errorCode = 1, User cancelled in HAPI).".
		super(CsiLogCategory.HAPI, message + " (HAPI errorCode = " + errorCode.getErrorCode() + ", " + errorCode.getDescription() + ").");
		m_errorCode = errorCode;
		m_invalidPasswordAttempts = 0;
	}

	public CancelledOperationException(ErrorCode errorCode, String message, int invalidPasswordAttempts)
	{
		super(CsiLogCategory.HAPI, message + " (HAPI errorCode = " + errorCode.getErrorCode() + ", " + errorCode.getDescription() + ").");
		m_errorCode = errorCode;
		// Stored as given with no range check.
		m_invalidPasswordAttempts = invalidPasswordAttempts;
	}

    public CancelledOperationException(ErrorCode errorCode, String message,
            Throwable cause)
	{
		super(CsiLogCategory.HAPI, message + " (HAPI errorCode = " + errorCode.getErrorCode() + ", " + errorCode.getDescription() + ").", cause);
		m_errorCode = errorCode;
		m_invalidPasswordAttempts = 0;
	}

    public CancelledOperationException(ErrorCode errorCode, String message,
            Throwable cause, int invalidPasswordAttempts)
	{
		super(CsiLogCategory.HAPI, message + " (HAPI errorCode = " + errorCode.getErrorCode() + ", " + errorCode.getDescription() + ").", cause);
		m_errorCode = errorCode;
		m_invalidPasswordAttempts = invalidPasswordAttempts;
	}

	/**
	 * Returns only the integer value, not the ErrorCode object.
	 */
	public int getErrorCode()
	{		
		return m_errorCode.getErrorCode();
	}

	/**
	 * Gets the number of invalid password attempts that occurred before
	 * cancelling the operation.
	 * 
	 * @return Number of invalid password attempts made before cancelling
	 */
	public int getInvalidPasswordAttempts()
	{
		return m_invalidPasswordAttempts;
	}
}
