package au.gov.briravik.common.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This is the base class for all ASN.1 objects used in this model of ASN.1.  Currently, this model only supports 
 * definite length DER. 
 * 
 * Tagged objects are not supported.
 *
 */
public abstract class ASN1Object {
	
	/** The ASN.1 Tag */
	protected int tag;

	/**
	 * Constructor for ASN1Object
	 * 
	 * @param tag The ASN.1 Tag for this ASN1Object.	
	 */
	public ASN1Object(int tag) {
		// Compared with the whole first encoded byte, including the class and constructed bits, so
		// a SEQUENCE uses 48 rather than 16.
		this.tag = tag;
	}

	/**
	 * Unmarshall the byte[] passed in into that object
	 * 
	 * @param derEncoding the encoded ASN.1 object
	 * @exception IOException on input/output error
	 * @exception ASN1Exception if some error occurs in ASN.1 processing such as invalid tag
	 * @exception IllegalArgumentException if the parameter was not correct
	 */
	public final void decode(byte[] derEncoding) throws IOException, ASN1Exception {

		if(derEncoding == null) {
			throw new IllegalArgumentException("ASN1Object.decode(byte[]) - The supplied byte[] is null.");
		} else {
			// Fills this already-built instance in place. A structured object must already hold
			// its expected components, and any bytes after the first complete object are ignored.
			accept(new DerInputStream(new ByteArrayInputStream(derEncoding)));
		}
	}

	/**
	 * Serialize to byte[]
	 * 
	 * @return byte[] serialized form of this object
	 * @exception IOException on input/output error
	 * @exception ASN1Exception if some error occurs
	 */
	public final byte[] encode() throws IOException, ASN1Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The visitor writes the complete encoding of this object, including nested components,
		// into the buffer.
		accept(new DerOutputStream(baos));
		return baos.toByteArray();
	}

	/**
	 * Method called to for this class to accept the passed visitor that would be for perhaps serializing out this object
	 *
	 * @param v the visitor implementation which will perform some logic on this class.
	 * @exception IOException on input/output error
	 * @exception ASN1Exception if some error occurs in ASN.1 processing such as invalid tag
	 */
	public abstract void accept(AsnVisitor v) throws IOException, ASN1Exception;
}
