package au.gov.briravik.clapi.packaging.xml.signature;

import java.util.List;
import java.util.Vector;

/**
 * Result of an XMLSignature verification: the validity of the SignatureValue and of each Reference.
 */
public class Validity
{
	/**
	 * Starts false, so a Validity whose SignatureValue was never checked is never valid.
	 */
	private boolean signatureValid = false;

	private final List referenceResults = new Vector();

	/**
	 * Set whether the SignatureValue verified.
	 *
	 * @param valid	validity of the SignatureValue over the SignedInfo
	 */
	public void setSignatureValidity(boolean valid)
	{
		this.signatureValid = valid;
	}

	/**
	 * Record the validation result of a Reference.
	 *
	 * @param result	result of the Reference's digest check
	 */
	public void addReferenceResult(ValidationResult result)
	{
		if (result == null)
			throw new IllegalArgumentException("Validity.addReferenceResult(ValidationResult) - The supplied ValidationResult is null.");

		referenceResults.add(result);
	}

	/**
	 * The signature is valid when the SignatureValue verified and every Reference's digest matched.
	 *
	 * @return true if the whole signature is valid
	 */
	public boolean isValid()
	{
		if (!signatureValid)
			return false;

		// With no Reference results, the SignatureValue alone decides. The number of results is
		// not compared with the number of References.
		for (int i = 0; i < referenceResults.size(); i++)
		{
			if (!((ValidationResult) referenceResults.get(i)).valid)
				return false;
		}
		return true;
	}

	/**
	 * Tries to return a human readable description of the validation.
	 */
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();

		sbuf.append("SignatureValue valid = " + this.signatureValid + "\r\n");

		for (int i = 0; i < referenceResults.size(); i++)
			sbuf.append("Reference " + i + ": " + referenceResults.get(i));

		return sbuf.toString();
	}
}
