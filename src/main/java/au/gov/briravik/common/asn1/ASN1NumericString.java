package au.gov.briravik.common.asn1;

public class ASN1NumericString extends ASN1String {
	/**
	 * Constructor for an ASN1String
	 */
	public ASN1NumericString() {
		// Universal tag 18, NumericString; text is encoded as ISO-8859-1.
		super(18);
	}

	/**
	 * Constructor for an ASN1String
	 * 
	 * @param value The value of the String 
	 */
	public ASN1NumericString(String value) {
		super(18, value);
	}
}
