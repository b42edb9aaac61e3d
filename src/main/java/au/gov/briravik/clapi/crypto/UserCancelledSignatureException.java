/*
 * Logged signature exception under USER_CANCELLED that Pkcs11Token.signDigest throws when the
 * insert dialog closes or login fails; the attempt count stays zero unless a constructor supplies
 * it.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedSignatureException;

public class UserCancelledSignatureException extends LoggedSignatureException
{
	
	private int m_invalidPasswordAttempts = 0;

	public UserCancelledSignatureException(String message)
	{
		super(CsiLogCategory.USER_CANCELLED, message);
	}

	public UserCancelledSignatureException(String message, int invalidPasswordAttempts)
	{
		super(CsiLogCategory.USER_CANCELLED, message);
		m_invalidPasswordAttempts = invalidPasswordAttempts;
	}

	public int getInvalidPasswordAttempts() {
		return m_invalidPasswordAttempts;
	}

	
}
