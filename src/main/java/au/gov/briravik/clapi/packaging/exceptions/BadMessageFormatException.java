package au.gov.briravik.clapi.packaging.exceptions;

import au.gov.briravik.clapi.certs.CsiLogCategory;

/**
 * <p/>
 * This exception is thrown when a problem in the message structure is encountered.
 * <p/>
 */
public class BadMessageFormatException extends PackagingException
{
	/**
	 * Constructs a new BadMessageFormatException
	 *
	 * @param message the exception message.
	 */
	public BadMessageFormatException(String message)
	{
		// Logged under the PACKAGING category, unlike the PackagingException constructors that
		// take no category and log as GENERAL.
		super(CsiLogCategory.PACKAGING, message);
	}

	/**
	 * Constructs a new BadMessageFormatException with an embedded exception.
	 *
	 * @param message the exception message.
	 * @param t       the throwable that caused this exception to be thrown.
	 */
	public BadMessageFormatException(String message, Exception t)
	{
		// Same category as above; the cause is kept so the originating error reaches the log.
		super(CsiLogCategory.PACKAGING, message, t);
	}
}
