package au.gov.briravik.common.asn1;

import java.io.IOException;

/**
 * This ASN1Object represents an ASN.1 Octet String.
 *
 */
public final class ASN1OctetString extends ASN1Object {
	/**
	 * Never null, because a null value is stored as an empty array.
	 */
	private byte[] value;

	/** Constructor for an ASN.1 Octet String */
	public ASN1OctetString() {
		super(4);
		setValue(null);
	}

	/**
	 * Constructor for an ASN.1 Octet String
	 * 
	 * @param value - the value to set the Octet String to
	 */
	public ASN1OctetString(byte[] value) {
		super(4);
		setValue(value);
	}

	/**
	 * Get the Octet String value
	 * 
	 * @return The Octet String value
	 */
	public byte[] getValue() {
		return value;
	}

	/**
	 * Set the value of the Octet String.
	 * 
	 * @param value - The new value
	 */
	public void setValue(byte[] value) {

		if(value == null) {
			this.value = new byte[0];
		} else {
			// Stored without a copy, so later changes to the caller's array show up here and in
			// getValue.
			this.value = value;
		}
	}

	public void accept(AsnVisitor v) throws IOException, ASN1Exception {

		if(v == null) {
			throw new IllegalArgumentException("ASN1OctetString.accept(Visitor) - visitor is null.");
		} else {
			v.visitOctetString(this);
		}
	}
}
