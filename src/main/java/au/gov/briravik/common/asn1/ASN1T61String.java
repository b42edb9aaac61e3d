package au.gov.briravik.common.asn1;

public class ASN1T61String extends ASN1String {
	/**
	 * Constructor for an ASN1String
	 */
	public ASN1T61String() {
		// Universal tag 20, T61String; text is encoded as ISO-8859-1.
		super(20);
	}

	/**
	 * Constructor for an ASN1String
	 * 
	 * @param value The value of the String 
	 */
	public ASN1T61String(String value) {
		super(20, value);
	}
}
