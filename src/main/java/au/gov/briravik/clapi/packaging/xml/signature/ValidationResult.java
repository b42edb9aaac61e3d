package au.gov.briravik.clapi.packaging.xml.signature;

import au.gov.briravik.clapi.packaging.xml.signature.transforms.TransformHistory;
import au.gov.briravik.common.ByteArray;

/**
 * Signature validation's result.
 */
public class ValidationResult
{
	/**
	 * Indicate validation status (true: validation is valid, false: invalid
	 * signature).
	 */
	public boolean valid = false;

	/**
	 * Holds the digest computed over the transformed resource.
	 */
	public ByteArray digest;

	/**
	 * Holds the digest value stored in the Reference's DigestValue.
	 */
	public ByteArray digestValue;

	/**
	 * Holds the trace of transform applications. For debugging purposes !
	 */
	public TransformHistory transformTrace;

	/**
	 * Used for string conversion
	 * <p>
	 * Tries to return a human readable description of the validation result.
	 */
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();

		// Each line ends in CRLF. The transform trace, if present, is inserted as it is between
		// the status and the digests.
		sbuf.append("Valid = " + this.valid + "\r\n");

		if (this.transformTrace != null)
			sbuf.append(this.transformTrace.toString());

		// A null digest prints as '?', which is the case when verification ran without the debug
		// property.
		if (this.digest != null)
			sbuf.append("Digest = " + this.digest.toHexString() + "\r\n");
		else sbuf.append("Digest = ?\r\n");

		if (this.digestValue != null)
			sbuf.append("DigestValue = " + this.digestValue.toHexString() + "\r\n");
		else sbuf.append("DigestValue = ?\r\n");

		return sbuf.toString();
	}
}
