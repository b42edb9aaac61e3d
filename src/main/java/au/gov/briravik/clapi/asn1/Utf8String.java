package au.gov.briravik.clapi.asn1;

import au.gov.briravik.common.ByteArray;

import java.io.UnsupportedEncodingException;

/**
 * This a class implementation of the ASN.1 type UTF8String.
 */
public class Utf8String extends AbstractString {

    public Utf8String() {
        super(Asn1Tag.UTF8_STRING);
    }

    /**
     * @throws IllegalArgumentException if the value is null or is not a valid UTF8String.
     */
    public Utf8String(String value) {
        super(value, Asn1Tag.UTF8_STRING);
    }

    protected boolean isValid() {
        // Every string can be written in UTF-8
        return true;
    }

    /**
     * Sets the value from its UTF-8 encoding.
     */
    public void setValueEncoding(ByteArray encoding) throws UnsupportedEncodingException {
        if (encoding == null) {
            throw new IllegalArgumentException("Utf8String.setValueEncoding(ByteArray) - The encoding is null.");
        }
        // valueEncoding is set after setValue, so the bytes passed in are kept as the encoding.
        this.setValue(new String(encoding.getBytes(), 0, encoding.length(), "UTF-8"), false);
        this.valueEncoding = encoding;
    }

    /**
     * @return the UTF-8 encoding of the value.
     */
    public ByteArray getValueEncoding() throws UnsupportedEncodingException {
        if (this.valueEncoding == null) {
            // Encoded on first use and cached. "AB" gives 2 bytes and "é" gives 2 on its own.
            this.valueEncoding = new ByteArray(this.value.getBytes("UTF-8"), false);
        }
        return this.valueEncoding;
    }
}
