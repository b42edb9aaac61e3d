package au.gov.briravik.common.asn1;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * ASN1String represents a String type in ASN.1.  The value of the String will always be transmitted in the correct
 * encoding but will be represented in the VM as a standard java.lang.String after reading or as expected as it comes in.
 *
 */
public abstract class ASN1String extends ASN1Object {

	/**
	 * Constructor for an ASN1String
	 * 
	 * @param tag the ASN.1 tag of the String	 
	 */
	public ASN1String(int tag) {
		// ISO-8859-1 maps each character to one byte, so only characters up to 255 survive
		// encoding.
		this(tag, "", "ISO-8859-1");
	}

	/**
	 * Constructor for an ASN1String
	 * 
	 * @param tag the ASN.1 tag of the String	 
	 * @param value the string value of this ASN.1 String.
	 */
	public ASN1String(int tag, String value) {
		this(tag, value, "ISO-8859-1");
	}

	/**
	 * Constructor for an ASN1String
	 * 
	 * @param tag the ASN.1 Tag of the String
	 * @param value The value of the String
	 * @param encoding the encoding of the String
	 */
	public ASN1String(int tag, String value, String encoding) {
		super(tag);
		// setValue runs before the encoding is checked, so a null value is reported first. An
		// unknown encoding name fails only later, when bytes are converted.
		setValue(value);

		if(encoding == null) {
			throw new IllegalArgumentException("ASN1String(int, String, String) - The supplied encoding is null.");
		} else {
			this.encoding = encoding;
		}
	}

	/**
	 * Get the String value
	 * 
	 * @return The String value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set the String value
	 *
	 * @param value The new String value 
	 */	
	public void setValue(String value) {

		if(value == null) {
			throw new IllegalArgumentException("ASN1String.setValue(String) - The supplied String is null.");
		} else {
			this.value = value;
			// Clears the cached bytes so getValueEncoding re-encodes the new text.
			decodedValue = null;
		}
	}
		
	/**
	 * Set the encoded value of the String
	 * 
	 * @param value the new encoding of the String value  
	 * @throws UnsupportedEncodingException If the encoding is broken for some reason
	 */
	void setValueEncoding(byte[] value) throws UnsupportedEncodingException {
		if(value == null) {
			throw new IllegalArgumentException("ASN1String.setValueEncoding(byte[]) - The encoding is null.");
		} else {
			// setValue clears the cache, so the received bytes must be stored after it; swapping
			// these two lines would lose them.
			setValue(new String(value, 0, value.length, encoding));
			// Keeps the exact received bytes, so re-encoding returns them unchanged even where a
			// charset round trip would differ.
			decodedValue = value;
		}
	}

	/**
	 * Get the encoded value of the String
	 * 
	 * @return byte[] the encoded value of the String
	 * @throws UnsupportedEncodingException If the encoding is broken for some reason
	 */	
	byte[] getValueEncoding() throws UnsupportedEncodingException {
		if(decodedValue == null) {
			// Encoded once and cached. Callers get the cached array itself, not a copy.
			decodedValue = value.getBytes(encoding);
		}
		return decodedValue;
	}

	public void accept(AsnVisitor v) throws IOException, ASN1Exception {
		if(v == null) {
			throw new IllegalArgumentException("ASN1String.accept(Visitor) - visitor is null.");
		} else {
			v.visitString(this);
		}
	}

	/** The string value of the String */
	private String value;

	/** The cached decoded value of the String */
	private byte[] decodedValue;

	/** The String encoding to use when decoding this String */
	private String encoding;
}
