package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;

import java.io.IOException;
import java.io.OutputStream;

/**  Implements the Cryptographic Message Syntax <code>ContentInfo</code>.
  * <pre>
  *   ContentInfo ::= SEQUENCE {
  *     contentType ContentType,
  *     content [0] EXPLICIT ANY DEFINED BY contentType }
  *
  *   ContentType ::= OBJECT IDENTIFIER
  * </pre>
  *
  * Maps the content type to the content classes for data, encrypted data,
  * enveloped data and signed data.
  */
public final class ContentInfo extends ASN1Sequence {

    /**
     * Decoding constructor: encoding is false, so getContentOutputStream throws, and the content
     * class is chosen from contentTypes by the decoded OID.
     */
    public ContentInfo() {
        // Decoding.
        this.encoding = false;

        // Add components to the Sequence.
        this.addComponent(new ASN1ObjectIdentifier(), "contentType");
        // The content looks up the component named "contentType" in this sequence, so that name
        // and its place before content must be kept.
        this.addComponent(new ASN1Explicit(
                new ASN1AnyDefinedBy(this, "contentType", ContentInfo.contentTypes), 0
                ), "content");
    }

    /**
     * Constructs a new object with content.
     * @param contentType       the content type.
     * @param specificContent   the SpecificContent
     */
    public ContentInfo(final Oid contentType, final Content specificContent) {
        // Bad Parameters.
        if (contentType == null)
            throw new IllegalArgumentException(
                    "ContentInfo(Oid,Content) : Oid is null.");
        if (specificContent == null)
            throw new IllegalArgumentException(
                    "ContentInfo(Oid,Content) : Content is null.");

        // Create
        this.addComponent(new ASN1ObjectIdentifier(contentType), "contentType");
        // Encoding constructor: encoding keeps its default of true, and the content type OID must
        // be one of those in contentTypes for the content to match its class.
        this.addComponent(new ASN1Explicit(new ASN1AnyDefinedBy(
                this, "contentType", ContentInfo.contentTypes, specificContent
                ), 0), "content");
    }

    /**
     * Only valid when encoding; the content is kept so finish reuses the same object rather than
     * fetching it again.
     */
    public OutputStream getContentOutputStream() throws IOException {
        // Bad Method Call.
        if (!encoding)
            throw new IllegalStateException(
                    "ContentInfo.getContentOutputStream() : " +
                    "Unable to get content OutputStream when decoding."
            );

        // Get the OutputStream.
        content = getContent();
        return content.getOutputStream();
    }

    /**
     * Finishes the content and then the sequence once en/de-coding is complete.
     *
     * @throws IOException  If there are IO errors when retrieving values for post-i/o.
     */
    public void finish() throws IOException {
        // The content is finished before the sequence so its bytes are complete first. If no
        // stream was requested, the content is fetched here. A CoderException is reported as
        // BadMessageFormatException.
        try {
            if (content == null) content = getContent();
            content.finish();
            finishEncoding();
        } catch (CoderException e) {
            throw new BadMessageFormatException(
                    "ContentInfo.finish() : " + e.getMessage(), e);
        }
    }

    /**
     * Gets the content type OID.
     * @return the content OID
     */
    public Oid getContentType() {
        return ((ASN1ObjectIdentifier) this.getComponent("contentType")).oid;
    }

    /**
     * Returns the content.
     * @return the content
     */
    public Content getContent() {
        // Removes the explicit [0] wrapper and casts the value to Content.
        return (Content) ((ASN1Explicit) this.getComponent("content")).getPrimitive();
    }

    /* Map of SpecificContent Classes */
    private static final ASN1AnyDefinedByMapping contentTypes;
    /**
     * Filled by the static block below; they are still null there, so each ternary stores and
     * registers the named class.
     */
    static Class encryptedDataClass;
    static Class envelopedDataClass;
    static Class signedDataClass;
    static Class dataClass;

    static {
        // Maps encryptedData, envelopedData, signedData and data OIDs to the classes built when
        // decoding content.
        contentTypes = new ASN1AnyDefinedByMapping();
        ContentInfo.contentTypes.addMapping(
                Oids.encryptedData,
                ContentInfo.encryptedDataClass != null ? ContentInfo.encryptedDataClass :
                (ContentInfo.encryptedDataClass = EncryptedDataInternal.class));
        ContentInfo.contentTypes.addMapping(
                Oids.envelopedData,
                ContentInfo.envelopedDataClass != null ? ContentInfo.envelopedDataClass :
                (ContentInfo.envelopedDataClass = EnvelopedData.class));
        ContentInfo.contentTypes.addMapping(
                Oids.signedData,
                ContentInfo.signedDataClass != null ? ContentInfo.signedDataClass :
                (ContentInfo.signedDataClass = SignedData.class));
        ContentInfo.contentTypes.addMapping(
                Oids.data,
                ContentInfo.dataClass != null ? ContentInfo.dataClass :
                (ContentInfo.dataClass = DataContent.class));
    }

    // Loads a class by name, failing with a NoClassDefFoundError.
    static Class classForName(final String className) {
        // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that
        // keeps it as the cause.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    // ----------------------------------------------------------
    // Privates
    // ----------------------------------------------------------

    // Encoder or Decoder
    private boolean encoding = true;

    // Specific Content
    private Content content = null;

}
