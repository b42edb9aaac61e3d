package au.gov.briravik.common.asn1;

import au.gov.briravik.common.exceptions.LoggedException;

/**
 * Checked exception for ASN.1 processing errors such as an unexpected tag or an oversized length.
 */
public final class ASN1Exception extends LoggedException {

	/**
	 * Constructor for an Exception logging a message.
	 *   
	 * @param logMessage A custom message.
	 */
	public ASN1Exception(String logMessage) {
		super(logMessage);
	}
}
