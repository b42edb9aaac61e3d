package au.gov.briravik.clapi.asn1;

import au.gov.briravik.common.ByteArray;

import java.io.UnsupportedEncodingException;

/**
 * This a class implementation of the ASN.1 type BMPString.
 */
public class BmpString extends AbstractString {

    public BmpString() {
        super(Asn1Tag.BMP_STRING);
    }

    /**
     * @throws IllegalArgumentException if the value is null or is not a valid BMPString.
     */
    public BmpString(String value) {
        super(value, Asn1Tag.BMP_STRING);
    }

    protected boolean isValid() {
        // Only the Basic Multilingual Plane, one UTF-16 unit per character
        for (int i = 0; i < this.value.length(); i++) {
            // A surrogate means a character outside the BMP, which cannot be held in the two
            // octets per character a BMPString uses.
            if (Character.isSurrogate(this.value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the value from its UTF-16BE encoding.
     */
    public void setValueEncoding(ByteArray encoding) throws UnsupportedEncodingException {
        if (encoding == null) {
            throw new IllegalArgumentException("BmpString.setValueEncoding(ByteArray) - The encoding is null.");
        }
        this.setValue(new String(encoding.getBytes(), 0, encoding.length(), "UTF-16BE"), false);
        // Kept so that getValueEncoding returns the received octets as they were.
        this.valueEncoding = encoding;
    }

    /**
     * @return the UTF-16BE encoding of the value.
     */
    public ByteArray getValueEncoding() throws UnsupportedEncodingException {
        // Worked out once and cached; for example "A" encodes as 00 41.
        if (this.valueEncoding == null) {
            this.valueEncoding = new ByteArray(this.value.getBytes("UTF-16BE"), false);
        }
        return this.valueEncoding;
    }
}
