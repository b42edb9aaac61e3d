package au.gov.briravik.clapi.asn1;

import au.gov.briravik.common.exceptions.LoggedRuntimeException;

/**
 * An unchecked exception that is thrown when an unrecoverable
 * ASN.1 logic exception occurs in the ASN1 APIs.
 */
public final class ASN1RuntimeException extends LoggedRuntimeException
{
	/**
	 * Constructs a new <code>ASN1RuntimeException</code> with the specified detail message.  
	 * A detail message is a string that describes this particular exception.
	 * 
	 * @param message the String that contains a detailed message about the exception.
	 */
	public ASN1RuntimeException(String message)
	{
		// Unchecked, so it can leave methods such as Observer.update that declare no checked
		// exceptions.
		super(message);
	}

	/**
	 * Constructs a new <code>ASN1RuntimeException</code> with the specified detail
	 * message and cause.
	 * 
	 * @param message the String that contains a detailed message about the exception.
	 * @param cause The cause of this exception or null if the cause is nonexistent.
	 */
	public ASN1RuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
