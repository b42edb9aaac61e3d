package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedRuntimeException;

/**
 * Thrown to indicate that the user cancelled an operation and no content is available to be decrypted.<br>
 *
 */
public class UserCancelledCipherException extends LoggedRuntimeException {

	/**
	 * Zero unless set by the count constructor. Pkcs11Token passes the ErrorCodeException code
	 * here when login fails.
	 */
	private int m_invalidPasswordAttempts;
	
	/**
	 * Constructor for the <code>UserCancelledCipherException</code>.
	 * @param message - The detail message to indicate which cipher operation was cancelled.
	 */
	public UserCancelledCipherException(String message)
	{
		// Unchecked; every constructor logs under USER_CANCELLED.
		super(CsiLogCategory.USER_CANCELLED, message);
	}

	/**
	 * Constructor for the <code>UserCancelledCipherException</code>.
	 * @param message - The detail message to indicate which cipher operation was cancelled.
	 * @param cause - The exception that triggerred this one to be thrown.
	 */
	public UserCancelledCipherException(String message,Throwable cause)
	{
		super(CsiLogCategory.USER_CANCELLED, message, cause);
	}

	/**
	 * Constructor for the <code>UserCancelledCipherException</code>.
	 * @param message - The detail message to indicate which cipher operation was cancelled.
	 * @param invalidPasswordAttempts - The number of invalid password attempts.
	 */
	public UserCancelledCipherException(String message, int invalidPasswordAttempts)
	{
		super(CsiLogCategory.USER_CANCELLED, message);
		m_invalidPasswordAttempts = invalidPasswordAttempts;
	}

	public int getInvalidPasswordAttempts() {
		return m_invalidPasswordAttempts;
	}
	
}
