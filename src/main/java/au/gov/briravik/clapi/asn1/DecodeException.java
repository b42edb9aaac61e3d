package au.gov.briravik.clapi.asn1;

/**
 * Thrown when the value octets of an ASN.1 type cannot be turned into a value.
 */
public class DecodeException extends Exception
{
	public DecodeException(String message)
	{
		super(message);
	}

	/**
	 * Use this form to keep the underlying exception as the cause.
	 */
	public DecodeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
