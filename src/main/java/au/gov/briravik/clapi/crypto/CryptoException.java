/*
 * Checked exception carrying only a message, for crypto failures.
 */
package au.gov.briravik.clapi.crypto;

/**
 * Generic crypto exception.
 */
class CryptoException extends Exception
{
	CryptoException(String msg)
	{
		super(msg);
	}
}
