package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.asn1.coders.TagEncoder;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 *  ASN1String
 *
 */
public abstract class AbstractString extends ASN1Primitive {

    /**
     * The value of the String
     */
    public String value;

    /**
     * The encoding of the string.
     */
    ByteArray valueEncoding;

    /**
     * The whole encoding of the ASN1String
     */
    public ByteArray encoding;

    /**
     * Choice.addChoice sets this to true when this string is added as an alternative.
     */
    public boolean inChoice = false;

    /**
     *  Constructor that sets the tag of the ASN1String and an empty value.
     *
     *  @param tag  The tag represented by this encoding
     *
     */
    protected AbstractString(Asn1Tag tag) {
        super(tag);
        // Skips the validity check, so this constructor works whatever the subclass's isValid says
        // about an empty string.
        this.setValue("", false);
    }

    /**
     *  Primary constructor for this class.
     *
     *  @param value    the string to be encoded.
     *  @param tag      the tag for this instance.
     */
    protected AbstractString(String value, Asn1Tag tag) {
        super(tag);
        if (value == null) 
            throw new IllegalArgumentException("ASN1String(String, ASN1Tag) - The supplied string is null.");
        this.setValue(value, true);
    }

    /**
     *  Simple setter method for the string object.
     *
     *  @param value  The string to be encoded to ASN.1
     *
     */
    public final void setValue(String value, boolean checkValid) {
        if (value == null)
            throw new IllegalArgumentException("ASN1String.setValue(String, boolean) - The supplied string is null.");
        this.value = value;
        // Both cached encodings are cleared so the next getValueEncoding is rebuilt from the new
        // value rather than returning bytes of the old one.
        this.valueEncoding = null;
        this.encoding = null;
        // isValid takes no argument and can only inspect this.value, so the value is stored first.
        // When the check throws, the new value stays set but observers are not notified.
        if (checkValid && !this.isValid()) {
            throw new IllegalArgumentException("ASN1String.setValue(String, boolean) - This is not a valid String for this ASN.1 String type");
        }
        // Observers receive the new string whether or not checkValid was requested.
        setChanged();
        notifyObservers(this.value);
    }

    protected abstract boolean isValid();

    /**
     *  Public setter for the ASN.1 value encoding of this String.  The value
     *  is decoded as ISO-8859-1 without validity checks.
     *
     *  @param encoding The ASN.1 encoding of this String
     *
     */
    public void setValueEncoding(ByteArray encoding) throws UnsupportedEncodingException {
        if (encoding == null) {
            throw new IllegalArgumentException("ASN1String.setValueEncoding(ByteArray) - The encoding is null.");
        }
        // ISO-8859-1 maps every byte to exactly one char, so any byte sequence decodes and the
        // length is kept, e.g. 5 bytes give 5 chars.
        this.setValue(new String(encoding.getBytes(), 0, encoding.length(), "ISO-8859-1"), false);
        // Must follow setValue, which clears valueEncoding; in the other order the supplied bytes
        // would be lost.
        this.valueEncoding = encoding;
    }

    /**
     * @return  Returns a ByteArray of the value of the ASN.1 String.
     *
     * @throws java.io.UnsupportedEncodingException
     *
     */
    public ByteArray getValueEncoding() throws UnsupportedEncodingException {
        if (this.valueEncoding == null) {
            // Chars above U+00FF have no ISO-8859-1 byte and are replaced, so such a value does
            // not round-trip.
            this.valueEncoding = new ByteArray(this.value.getBytes("ISO-8859-1"));
        }
        return this.valueEncoding;
    }

    /**
     *  Returns the stored encoding of this ASN1String, or the encoding of its
     *  tag when none is stored.
     *
     *  @return Returns the encoding of this ASN1String
     *
     */
    public final ByteArray getEncoding() {
        if (this.encoding == null) {
            // Without a stored encoding only the tag's identifier bytes are returned, with no
            // length or value. The result is not cached.
            return TagEncoder.encodeIdentifier(this.getTag());
        }
        return this.encoding;
    }

    /**
     * Display this string by returning its value.
     *
     * @return a String representation of this AbstractString
     *
     */
    public String toString() {
        return this.value;
    }

    /**
     *  Equals method, returns true when the values of both String's are equal,
     *  thereby disregarding the tags and encodings associated with these
     *  objects.
     *
     *  @param obj  Object to compare for equality
     *
     *  @return True if the obj parameter equals this instance.
     */
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj instanceof AbstractString == false) {
            return false;
        }
        else {
            final AbstractString aso = (AbstractString)obj;
            // Tags are ignored, so two different string types holding the same text compare equal.
            return this.value.equals(aso.value);
        }
    }

    /**
     *  ASN.1 Visitor method.
     *
     *  @param visitor  The ASN.1 Visitor to accept
     *
     *  @throws java.io.IOException
     *  @throws au.gov.briravik.clapi.asn1.coders.CoderException
     *
     */
    public final void accept(ASN1Visitor visitor) throws IOException, CoderException {
        if (visitor == null) {
            throw new IllegalArgumentException("ASN1String.accept(ASN1Visitor) - The ASN1Visitor is null.");
        }
        visitor.visit(this);
    }
}
