package au.gov.briravik.common.asn1;

public class ASN1IA5String extends ASN1String {
	/**
	 * Constructor for an ASN1IA5String
	 */
	public ASN1IA5String() {
		// Universal tag 22, IA5String; text is encoded as ISO-8859-1.
		super(22);
	}

	/**
	 * Constructor for an ASN1IA5String
	 * 
	 * @param value The value of the String 
	 */
	public ASN1IA5String(String value) {
		super(22, value);
	}
}
