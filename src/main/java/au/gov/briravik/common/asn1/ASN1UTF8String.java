package au.gov.briravik.common.asn1;

/**
 * This ASN1Object represents an ASN.1 UTF.8 String.
 *
 */
public final class ASN1UTF8String extends ASN1String {
	/**
	 * Constructor for an ASN1UTF8String
	 */
	public ASN1UTF8String() {
		// Universal tag 12; unlike the other string types here, the text is encoded as UTF-8.
		super(12, "", "UTF-8");
	}

	/**
	 * Constructor for an ASN1UTF8String
	 * 
	 * @param value The value of the String 
	 */
	public ASN1UTF8String(String value) {
		super(12, value, "UTF-8");
	}
}
