package au.gov.briravik.common.asn1;

import java.io.IOException;
import java.math.BigInteger;

/**
 * This ASN1Object represents an ASN.1 Integer.
 *
 */
public class ASN1Integer extends ASN1Object {
	/**
	 * Never null, because setValue rejects null.
	 */
	private BigInteger value;
	
	/**
	 * Constructor for an ASN1Integer
	 */
	public ASN1Integer() {
		super(2);
		// Defaults to zero so the object can be encoded before any value is set.
		setValue(BigInteger.ZERO);
	}
	
	/**
	 * Constructor for an ASN1Integer
	 * 
	 * @param value The value of the BigInteger
	 */
	public ASN1Integer(BigInteger value) {
		super(2);
		setValue(value);
	}
	
	/**
	 * Return the Integer in a byte[] form.
	 * 
	 * @return the Integer in a byte[] form.
	 */
	public byte[] toByteArray() {
		// Minimal big-endian two's complement: 128 gives the two bytes 0x00 0x80, since the
		// leading zero keeps the value positive.
		return value.toByteArray();
	}

	/**
	 * Get the value of the BigInteger
	 * @return The value of the BigInteger
	 */
	public BigInteger getValue() {
		return value;
	}

	/**
	 * Set the BigInteger to this value  
	 * 
	 * @param value - the new value of the Integer
	 */
	public void setValue(BigInteger value) {

		if(value == null)
			throw new IllegalArgumentException("ASN1Integer.setValue(BigInteger) - The supplied BigInteger is null.");
		
		this.value = value;
	}
	
	/**
	 * Allows the passed visitor to perform some actions on this instance.
	 *
	 * @param v the visitor implementation which will perform some logic on this class.
	 * @exception IOException on input/output error
	 * @exception ASN1Exception if some error occurs in ASN.1 processing such as invalid tag
	 */
	public void accept(AsnVisitor v) throws IOException, ASN1Exception {

		if(v == null) {
			throw new IllegalArgumentException("ASN1Integer.accept(Visitor) - visitor is null.");
		} else {
			// Decoding replaces the value in place through setValue.
			v.visitInteger(this);
		}
	}
}
