package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedException;

/**
 * A logged exception tagged with the crypto log category by default.
 */
class LoggedCryptoException extends LoggedException
{
	/**
	 * Exception logged under the crypto category.
	 *
	 * @param message
	 *            The exception's error message to be created and logged.
	 */
	LoggedCryptoException(String message)
	{
		// Uses CsiLogCategory.CRYPTO when the caller gives no category.
		super(CsiLogCategory.CRYPTO, message);
	}

	/**
	 * Exception logged under the given category.
	 *
	 * @param category
	 *            The category to log the logmessage against
	 * @param message
	 *            The exception's error message to be created and logged.
	 */
	LoggedCryptoException(CsiLogCategory category, String message)
	{
		// Lets a crypto failure be logged under another category, such as USER_INTERFACE.
		super(category, message);
	}
}
