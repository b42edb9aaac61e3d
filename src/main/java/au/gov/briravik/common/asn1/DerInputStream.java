package au.gov.briravik.common.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Iterator;

/**
 * DER implementation of the InputStream.  This is primarily used by the unmarshalling code to convert
 * a buffer into a ASN.1 Object or set of ASN.1 Objects.
 *
 */
final class DerInputStream extends InputStream implements AsnVisitor {
	/**
	 * Constructor for a DER InputStream
	 * 
	 * @param in the InputStream to wrap in a Der InputStream.
	 */
	public DerInputStream(InputStream in) {
		
		if(in == null) {
			throw new IllegalArgumentException("DERInputStream(InputStream) - The supplied InputStream is null.");
		} else {
			this.in = in;
		}
	}

	/**
	 * @param o - The  ASN.1 integer to visit
	 * @exception IllegalArgumentException
	 */
	public void visitInteger(ASN1Integer o) throws IOException, ASN1Exception {

		if(o == null) {
			throw new IllegalArgumentException("DERInputStream.visit(ASN1Integer) - The supplied ASN1Integer is null.");
		}

		// Get the tag and length.
		decodeTag(o);
		// The length has already been checked against the remaining input, so this allocation
		// cannot exceed the data left.
		byte[] buffer = new byte[decodeLength()];

		// read the value of the integer.
		if(read(buffer) < buffer.length) {
			// The inherited read(byte[]) reads byte by byte and returns fewer bytes, or -1, when
			// the input ends early.
			throw new EOFException("DERInputStream.visit(ASN1Integer)");
		}
		o.setValue(new BigInteger(buffer));
	}

	/**
	 * @param o - The  ASN.1 octet string to visit
	 * @exception IllegalArgumentException
	 */
	public void visitOctetString(ASN1OctetString o) throws IOException, ASN1Exception {

		if(o == null) {
			throw new IllegalArgumentException("DERInputStream.visit(ASN1OctetString) - The supplied ASN1OctetString is null.");
		}

		// Get the tag and length.
		decodeTag(o);
		byte[] buffer = new byte[decodeLength()];

		// read the value of the octet string.
		if(read(buffer) < buffer.length) {
			throw new EOFException("DERInputStream.visit(ASN1OctetString)");
		}
		o.setValue(buffer);
	}

	/**
	 * @param o - The ASN.1 string to visit
	 */
	public void visitString(ASN1String o) throws IOException, ASN1Exception {

		// Get the tag and length.
		decodeTag(o);
		byte[] buffer = new byte[decodeLength()];

		// read the value of the string.
		if(read(buffer) < buffer.length) {
			throw new EOFException("DERInputStream.visit(ASN1String)");
		}
		o.setValueEncoding(buffer);
	}

	/**
	 * @param o - The  ASN.1 sequence to visit
	 * @exception IllegalArgumentException
	 */
	public void visitSequence(ASN1Sequence o) throws IOException, ASN1Exception {

		if(o == null) {
			throw new IllegalArgumentException("DERInputStream.visit(ASN1Sequence) - The supplied ASN1Sequence is null.");
		}

		// Get the tag and look at the length but throw the length away
		decodeTag(o);
		// The sequence length is not checked. The number and types of components come from the
		// pre-built sequence.
		decodeLength();

		// read all the components of this sequence
		Iterator iter = o.iterator();

		while(iter.hasNext()) {

			ASN1Object next = (ASN1Object)iter.next();
			next.accept(this);
		}
	}

	/**
	 * Reads a single byte.
	 *
	 * @return next byte as int or -1 when last value read.
	 * @exception java.io.IOException If the first byte cannot be read for any reason other
	 * than the end of the file, if the input stream has been closed, or if
	 * some other I/O error occurs.
	 */
	public final int read() throws IOException {

		int c = in.read();

		if(c == -1) {
			return -1;
		} else {
			// Masking keeps the result in 0..255, so -1 can only mean end of input.
			return c & 0xff;
		}
	}

	/**
	 * Decodes a Tag into the object.
	 *
	 * @param o - The ASN1Object with the correct tag.
	 * @exception IOException
	 * @exception IllegalArgumentException
	 */
	private void decodeTag(ASN1Object o) throws IOException, ASN1Exception {

		int tag = read();

		if (tag == -1) {
			throw new EOFException("DERInputStream.decodeTag(ASN1Object)");
		} else {

			// check if this is a tagged object. If it is, this is not supported.
			if((tag & 0x1f) == 31) {
				// Low five bits all set mean a multi-byte tag number, which is not read.
				throw new ASN1Exception("DERInputStream.decodeTag(ASN1Object) - We do not handle tagged ASN.1 Object.");
			}

			// If the tags do not match then throw an exception.
			if(tag != o.tag) {
				// The whole byte must match, so a correct tag number with different class or
				// constructed bits is rejected too.
				throw new ASN1Exception("DERInputStream.decodeTag(ASN1Object) - Tag's don't match ! Decoded Tag '" +
					BigInteger.valueOf(tag).toString(16) + "' expected '" +
					BigInteger.valueOf(o.tag).toString(16) + "'");
			}
		}
	}

	/**
	 * Decodes a Length into an int. This does not decode indefinite lengths as DER does not support them.
	 *
	 * @exception IOException
	 */
	private int decodeLength() throws IOException, ASN1Exception {
		int intValue = read();

		if(intValue == -1) {
			throw new EOFException("DERInputStream.decodeLength()");
		}

		// 0x80 is the indefinite-length form.
		if(intValue == 128) {
			throw new ASN1Exception("DERInputStream.decodeLength() - DER does not support Indefinite Length Encoding");
		}

		// Short form: a first byte of 0x05 means length 5, covering 0 to 127.
		if((intValue & 0x80) == 0) {
			return intValue;
		}

		// get the number of octets used to encode the length.
		byte[] octets = new byte[intValue & 0x7f];

		// read the octets of the length.
		if(read(octets) < octets.length) {
			throw new EOFException("DERInputStream.decodeLength()");
		}

		// Long form: 0x82 0x01 0x2C gives two length octets and the value 0x012C = 300.
		int value = 0;

		for(int i = 0, len = octets.length; i < len; i++) {
			// Checked before shifting: a value of at most Integer.MAX_VALUE >> 8 can take one more
			// byte without overflowing an int.
			if(value > (Integer.MAX_VALUE >> 8)) {
				throw new ASN1Exception("DERInputStream.decodeLength() - Length is too large");
			}
			value = (value << 8) + (octets[i] & 0xFF);
		}

		// a value cannot be longer than what is left of the encoding
		if(value > in.available()) {
			throw new EOFException("DERInputStream.decodeLength()");
		}

		return value;
	}

	/** The wrapped InputStream. */
	private InputStream in;
}
