package au.gov.briravik.clapi.packaging.exceptions;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedIOException;

/**
 * <p>
 * This exception is thrown to wrap general runtime packaging errors.
 * </p>
 */
public class PackagingException extends LoggedIOException
{
	/**
	 * Constructs a new PackagingException.
	 *
	 * @param message the exception message.
	 */
	public PackagingException(String message)
	{
		// With no category given, the event is logged as GENERAL; use the category constructors to
		// log elsewhere.
		super(CsiLogCategory.GENERAL, message);
	}

	/**
	 * Constructs a new PackagingException with an embedded exception.
	 *
	 * @param message the exception message.
	 * @param t       the throwable that caused this exception to be thrown.
	 */
	public PackagingException(String message, Throwable t)
	{
		// Still GENERAL; the cause is passed on to LoggedIOException with the message.
		super(CsiLogCategory.GENERAL, message, t);
	}


	/**
	 * Constructs a new PackagingException.
	 *
	 * @param category the category of the log event.
	 * @param message  the exception message.
	 */
	public PackagingException(CsiLogCategory category, String message)
	{
		// Subclasses such as BadMessageFormatException pick their own category through this
		// constructor.
		super(category, message);
	}

	/**
	 * Constructs a new PackagingException with an embedded exception.
	 *
	 * @param category the category of the log event.
	 * @param message  the exception message.
	 * @param t        the throwable that caused this exception to be thrown.
	 */
	public PackagingException(CsiLogCategory category, String message, Throwable t)
	{
		super(category, message, t);
	}
}
