package au.gov.briravik.common.asn1;

public class ASN1PrintableString extends ASN1String {
	/**
	 * Constructor for an ASN1String
	 */
	public ASN1PrintableString() {
		super(19);
	}

	/**
	 * Constructor for an ASN1String
	 * 
	 * @param value The value of the String 
	 */
	public ASN1PrintableString(String value) {
		super(19, value);
	}
}
