package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1Boolean;
import au.gov.briravik.clapi.asn1.ASN1Default;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.asn1.coders.DerEncoder;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.X509ExtensionOid;
import au.gov.briravik.common.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An X.509 certificate or CRL extension.
 *
 * <pre>
 * Extension ::= SEQUENCE {
 *      extnID      OBJECT IDENTIFIER,
 *      critical    BOOLEAN DEFAULT FALSE,
 *      extnValue   OCTET STRING }
 * </pre>
 */
public final class Extension extends ASN1Sequence {

    /**
     * Constructs an empty extension, ready to be decoded.
     */
    public Extension() {
        addComponent(new ASN1ObjectIdentifier(), "extnID");
        // Wrapped in ASN1Default with FALSE to match the DEFAULT FALSE in the schema.
        addComponent(new ASN1Default(new ASN1Boolean(), Boolean.FALSE), "critical");
        addComponent(new OctetString(), "extnValue");
    }

    /**
     * Constructs an extension holding the DER encoding of the supplied value.
     *
     * @param extensionOid the extension OID.
     * @param critical whether the extension is critical.
     * @param value the extension value (e.g. a KeyUsage or GeneralNames).
     * @throws CoderException if the value cannot be encoded.
     */
    public Extension(final X509ExtensionOid extensionOid, final boolean critical, final ASN1TaggedObject value)
            throws CoderException {

        if (extensionOid == null) {
            throw new IllegalArgumentException("Extension(X509ExtensionOid, boolean, ASN1TaggedObject) - "
                    + "The supplied X509ExtensionOid is null.");
        }
        if (value == null) {
            throw new IllegalArgumentException("Extension(X509ExtensionOid, boolean, ASN1TaggedObject) - "
                    + "The supplied ASN1TaggedObject is null.");
        }

        // The value is DER-encoded into a buffer first; the OCTET STRING holds these bytes, not
        // the value object.
        final ByteArrayOutputStream encoding = new ByteArrayOutputStream();
        try {
            final DerEncoder encoder = new DerEncoder(encoding);
            value.accept(encoder);
            // Flushed before the buffer is read, so no encoded output is left behind in the
            // encoder.
            encoder.flush();
        } catch (final IOException e) {
            // Rewrapped because CoderException is the only checked exception this constructor
            // declares.
            throw new CoderException("Extension(X509ExtensionOid, boolean, ASN1TaggedObject) - "
                    + "The value cannot be encoded.", e);
        }

        // Components are added only after encoding has succeeded.
        addComponent(new ASN1ObjectIdentifier(extensionOid), "extnID");
        addComponent(new ASN1Default(new ASN1Boolean(critical), Boolean.FALSE), "critical");
        addComponent(new OctetString(encoding.toByteArray()), "extnValue");
    }

    /**
     * Gets the extension OID.
     *
     * @return the extension OID.
     */
    public Oid getExtensionOID() {
        return ((ASN1ObjectIdentifier) getComponent("extnID")).oid;
    }

    /**
     * Tells whether the extension is marked critical.
     *
     * @return <code>true</code> if the extension is critical.
     */
    public boolean isCritical() {
        // getPrimitive reads through the ASN1Default wrapper to the ASN1Boolean it holds.
        return ((ASN1Boolean) getComponent("critical").getPrimitive()).value;
    }

    /**
     * Gets the contents of the extnValue OCTET STRING, i.e. the DER encoding
     * of the extension value.
     *
     * @return the encoded extension value.
     */
    public ByteArray getExtensionValue() {
        return ((OctetString) getComponent("extnValue")).getValue();
    }
}
