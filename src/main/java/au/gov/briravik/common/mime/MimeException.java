package au.gov.briravik.common.mime;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedException;

/**
* The MimeException class provides an exception when an operation
* performed by an instance of a MimeDecoder fails.
*/
public class MimeException extends LoggedException
{
	/**
	* Constructs a new MimeException object with a message
	* indicating the reason for this exception.
	*
	* @param message The reason for this exception.
	*/
	public MimeException(String message)
	{
		// Always uses the DEFAULT category, and LoggedException logs it as soon as it is
		// constructed.
		super(CsiLogCategory.DEFAULT, message);
	}

	/**
	* Constructs a new MimeException object with a message
	* indicating the reason for this exception.
	*
	* @param message The reason for this exception.
	* @param cause The cause of this exception.
	*/
	public MimeException(String message, Throwable cause)
	{
		// The cause is recorded before logging, so getCause already returns it when the log call
		// runs.
		super(CsiLogCategory.DEFAULT, message, cause);
	}

}
