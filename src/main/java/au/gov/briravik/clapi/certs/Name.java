package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.X500AttributeOid;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.security.cert.CertificateException;

/**
 * <code>Name</code> implements the name
 * parsed from the X.509 certificate structure.
 */
public final class Name extends Choice implements Principal, Serializable {

    /**
     * Default constructor.
     */
    public Name() {
        // The only choice ever added is an RdnSequence. Parsing casts getChoice() to RdnSequence,
        // and toString tests for that type, so adding any other alternative would break those
        // casts and tests.
        addChoice(new RdnSequence());
    }

    /**
     * Creates a name by parsing the string form of the supplied
     * <code>Principal</code> object.
     *
     * @param principal
     *            the supplied <code>Principal</code> object.
     * @throws IllegalArgumentException
     *             thrown if the supplied <code>Principal</code> object is
     *             <code>null</code>.
     * @throws CertificateException
     *             thrown if the <code>Principal</code> object cannot be parsed.
     */
    public Name(final Principal principal) throws CertificateException {

        this(principal, false);
    }

    /**
     * Creates a name by parsing the string form of the supplied
     * <code>Principal</code> object.
     *
     * @param principal
     *            the supplied <code>Principal</code> object.
     * @param isUnderlying
     *            the parsing flag passed on to the <code>RdnSequence</code>.
     * @throws IllegalArgumentException
     *             thrown if the supplied <code>Principal</code> object is
     *             <code>null</code>.
     * @throws CertificateException
     *             thrown if the <code>Principal</code> object cannot be parsed.
     */
    public Name(final Principal principal, final boolean isUnderlying) throws CertificateException {
        super();
        // A null principal is rejected here with IllegalArgumentException before it can reach
        // principal.toString() in parsePrincipal.
        if (principal == null) {
            throw new IllegalArgumentException("Name(Principal, boolean) - The supplied Principal is null.");
        }
        // The empty RdnSequence must be installed before parsing, because parsePrincipal fetches
        // it through getChoice() and fills it in place.
        addChoice(new RdnSequence());
        parsePrincipal(principal, isUnderlying);
    }

    /**
     * Creates a name by parsing the supplied string.
     *
     * @param name
     *            the DN to parse
     * @throws IllegalArgumentException
     *             thrown if the supplied string is <code>null</code>.
     * @throws CertificateException
     *             thrown if the string cannot be parsed.
     */
    public Name(final String name) throws CertificateException {
        this(name, false);
    }

    /**
     * Creates a name by parsing the supplied string.
     *
     * @param name
     *            the DN to parse.
     * @param isUnderlying
     *            the parsing flag passed on to the <code>RdnSequence</code>.
     * @throws IllegalArgumentException
     *             thrown if the supplied string is <code>null</code>.
     * @throws CertificateException
     *             thrown if the string cannot be parsed.
     */
    public Name(final String name, final boolean isUnderlying) throws CertificateException {
        super();
        if (name == null) {
            throw new IllegalArgumentException("Name(String, boolean) - The supplied String is null.");
        }
        // The RdnSequence must exist before parseName runs, because parseName casts getChoice()
        // and parses into that instance.
        addChoice(new RdnSequence());
        parseName(name, isUnderlying);
    }

    /**
     * Compares the supplied object for equality with this object.
     *
     * @param that
     *            the supplied object to compare.
     * @return <code>true</code> if the objects are equal.
     */
    @Override
    public boolean equals(final Object that) {
        // Equality is left entirely to Choice, while hashCode below comes from the string form.
        // Names that compare equal must therefore also format to the same string.
        return super.equals(that);
    }

    /**
     * Returns the string form of this name.
     *
     * @return The String in string format.
     */
    @Override
    public String toString() {
        return (this.toString(null, false));
    }

    /**
     * Returns the string form of this name.
     *
     * @param useBackslash
     *            the formatting flag passed on to the <code>RdnSequence</code>.
     * @return this <code>Name</code> in string format.
     */
    public String toString(final boolean useBackslash) {
        return (this.toString(null, useBackslash));
    }

    /**
     * Returns the string form of this name.
     *
     * @param oidString
     *            the attribute OID passed on to the <code>RdnSequence</code>
     *            formatter, may be <code>null</code>.
     * @return The String in string format.
     */
    public String toString(final X500AttributeOid oidString) {
        return (this.toString(oidString, false));
    }

    /**
     * Returns the string form of this name, or an empty string if the choice
     * is not an <code>RdnSequence</code>.
     *
     * @param oidString
     *            the attribute OID passed on to the <code>RdnSequence</code>
     *            formatter, may be <code>null</code>.
     * @param useBackslash
     *            the formatting flag passed on to the <code>RdnSequence</code>.
     * @return The <code>String</code> in string format.
     */
    public String toString(final X500AttributeOid oidString, final boolean useBackslash) {
        // Returns an empty string, never null, when no choice is set or the choice is not an
        // RdnSequence. hashCode and getName then see "" in those cases.
        final ASN1TaggedObject taggedInterface = this.getChoice();
        if (taggedInterface != null) {
            if (taggedInterface instanceof RdnSequence) {
                return (((RdnSequence)taggedInterface).format(oidString, useBackslash));
            }
        }
        return ("");
    }

    /**
     * Returns a hash code value for the object. This method is supported for
     * the benefit of hashtables such as those provided by
     * <code>java.util.Hashtable</code>.
     * <p>This implementation returns the hash code of the string form of
     * this name.
     *
     * @return the hash code value for this object.
     */
    @Override
    public int hashCode() {
        // The hash uses the default string form, with no OID and no backslash. Any change to
        // RdnSequence.format changes every hash value.
        return (this.toString().hashCode());
    }

    /**
     * Returns the name of the Principal.
     * <p>See toString() for the format.
     *
     * @return A String containing the name of the Principal.
     */
    public String getName() {
        return (this.toString());
    }

    /**
     * This method only supports RdnSequence based parsing. Parse the string of
     * the format below: <code>
     * Name ::= CHOICE {
     *      rdnSequence  RdnSequence }
     *
     * RdnSequence ::= SEQUENCE OF RelativeDistinguishedName
     *
     * RelativeDistinguishedName ::= SET OF AttributeTypeAndValue
     *
     * AttributeTypeAndValue ::= SEQUENCE {
     *      type       AttributeType,
     *      value      AttributeValue }
     *
     * AttributeType ::= ANY -- Information Object Set
     *
     * AttributeValue ::= ANY -- as restricted by corresponding AttributeType
     * </code>
     *
     * @param string
     *            the string to parse.
     * @param isUnderlying
     *            the parsing flag passed on to the <code>RdnSequence</code>.
     * @throws IllegalArgumentException
     *             if the string is <code>null</code>.
     * @throws CertificateException
     *             thrown if the string cannot be parsed.
     */
    private void parseName(final String string, final boolean isUnderlying) throws CertificateException {
        if (string == null) {
            throw new IllegalArgumentException("Name.parseName(String, boolean) - The supplied String is null.");
        }
        // This cast holds because each public constructor adds an RdnSequence before calling this
        // method.
        final RdnSequence rdnSequence = (RdnSequence)this.getChoice();
        rdnSequence.parse(string, isUnderlying);
    }

    /**
     * This method only supports RdnSequence based parsing. Parse the string of
     * the format below: <code>
     * Name ::= CHOICE {
     *      rdnSequence  RdnSequence }
     *
     * RdnSequence ::= SEQUENCE OF RelativeDistinguishedName
     *
     * RelativeDistinguishedName ::= SET OF AttributeTypeAndValue
     *
     * AttributeTypeAndValue ::= SEQUENCE {
     *      type       AttributeType,
     *      value      AttributeValue }
     *
     * AttributeType ::= ANY -- Information Object Set
     *
     * AttributeValue ::= ANY -- as restricted by corresponding AttributeType
     * </code>
     *
     * @param principal
     *            the <code>Principal</code> whose string form is parsed.
     * @param isUnderlying
     *            the parsing flag passed on to the <code>RdnSequence</code>.
     * @throws IllegalArgumentException
     *             if the principal is <code>null</code>.
     * @throws CertificateException
     *             thrown if the string cannot be parsed.
     */
    private void parsePrincipal(final Principal principal, final boolean isUnderlying) throws CertificateException {
        if (principal == null) {
            throw new IllegalArgumentException("Name.parseName(Principal, boolean) - The supplied String is null.");
        }
        final RdnSequence rdnSequence = (RdnSequence)this.getChoice();
        // Only the principal's toString() is used, so any Principal whose string form is a
        // parseable DN is accepted, whatever its class.
        rdnSequence.parse(principal.toString(), isUnderlying);
    }

    /**
     * Writes object information to an output object stream.
     *
     * @param outputObjectStream
     *            the stream to write the corresponding object to.
     * @throws IOException
     *             Any of the usual Input/Output related exceptions.
     */
    private void writeObject(final ObjectOutputStream outputObjectStream) throws IOException {

        if (outputObjectStream == null) {
            throw new IllegalArgumentException("Name.writeObject(ObjectOutputStream) - "
                + "The supplied ObjectOutputStream is null.");
        }

        try {
            // The serialized form is an int length followed by the encoded bytes, not the fields
            // of Choice. readObject expects exactly this layout. A CoderException is rewrapped as
            // IOException to fit the writeObject signature, keeping only its message.
            final byte[] encodedBytes = this.encode().getBytes();
            outputObjectStream.writeInt(encodedBytes.length);
            outputObjectStream.write(encodedBytes);
        } catch (final CoderException coderException) {
            throw new IOException("Name.writeObject(OutputObjectStream) - " + coderException.getMessage());
        }
    }

    /**
     * Reads object information from an input object stream.
     *
     * @param inputObjectStream
     *            the stream to read the corresponding object from.
     * @throws IOException
     *             Any of the usual Input/Output related exceptions.
     */
    private void readObject(final ObjectInputStream inputObjectStream) throws IOException {

        if (inputObjectStream == null) {
            throw new IllegalArgumentException("Name.readObject(ObjectInputStream) - "
                + "The supplied ObjectInputStream is null.");
        }

        try {
            // Name's constructors do not run during deserialization, so the RdnSequence choice has
            // to be added again here before decoding into it.
            addChoice(new RdnSequence());
            // The length prefix written by writeObject sizes the buffer. readFully then either
            // reads exactly that many bytes or throws EOFException if the stream ends first.
            final byte[] encodedBytes = new byte[inputObjectStream.readInt()];
            inputObjectStream.readFully(encodedBytes);
            this.decode(new ByteArrayInputStream(encodedBytes));
        } catch (final CoderException coderException) {
            throw new IOException("Name.readObject(ObjectInputStream) - " + coderException.getMessage());
        }
    }
}
