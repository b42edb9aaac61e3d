package au.gov.briravik.common.asn1;

/**
 * This ASN1Object represents an ASN.1 Visible String.
 *
 */
public class ASN1VisibleString extends ASN1String {
	/**
	 * Constructor for an ASN1VisibleString
	 */
	public ASN1VisibleString() {
		// Universal tag 26, VisibleString; text is encoded as ISO-8859-1.
		super(26);
	}

	/**
	 * Constructor for an ASN1VisibleString
	 * 
	 * @param value The value of the String 
	 */
	public ASN1VisibleString(String value) {
		super(26, value);
	}
}
