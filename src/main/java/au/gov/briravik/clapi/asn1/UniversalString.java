package au.gov.briravik.clapi.asn1;

import au.gov.briravik.common.ByteArray;

import java.io.UnsupportedEncodingException;

/**
 * This a class implementation of the ASN.1 type UniversalString.
 */
public class UniversalString extends AbstractString {

    public UniversalString() {
        super(Asn1Tag.UNIVERSAL_STRING);
    }

    /**
     * @throws IllegalArgumentException if the value is null or is not a valid UniversalString.
     */
    public UniversalString(String value) {
        super(value, Asn1Tag.UNIVERSAL_STRING);
    }

    protected boolean isValid() {
        // Every string can be written in UCS-4
        return true;
    }

    /**
     * Sets the value from its UTF-32BE encoding.
     */
    public void setValueEncoding(ByteArray encoding) throws UnsupportedEncodingException {
        if (encoding == null) {
            throw new IllegalArgumentException("UniversalString.setValueEncoding(ByteArray) - The encoding is null.");
        }
        // valueEncoding is set after setValue, so the bytes passed in are kept as the encoding.
        this.setValue(new String(encoding.getBytes(), 0, encoding.length(), "UTF-32BE"), false);
        this.valueEncoding = encoding;
    }

    /**
     * @return the UTF-32BE encoding of the value.
     */
    public ByteArray getValueEncoding() throws UnsupportedEncodingException {
        if (this.valueEncoding == null) {
            // Encoded on first use and cached. Each code point takes four bytes, so "AB" gives 8
            // bytes, and a surrogate pair (two chars) gives 4.
            this.valueEncoding = new ByteArray(this.value.getBytes("UTF-32BE"), false);
        }
        return this.valueEncoding;
    }
}
