package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.clapi.asn1.DecodeException;
import au.gov.briravik.clapi.asn1.SequenceOf;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.extensions.BasicConstraints;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.X509ExtensionOid;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * The extensions of a certificate, CRL or CRL entry.
 *
 * <pre>
 * Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension
 * </pre>
 */
public final class Extensions extends SequenceOf {

    /**
     * The number of named bits of the KeyUsage extension.
     */
    private static final int KEY_USAGE_BITS = 9;

    /**
     * Constructs an empty set of extensions.
     */
    public Extensions() {
        super(Extension.class);
    }

    /**
     * Adds an extension.
     *
     * @param extension the extension to add.
     */
    public void addExtension(final Extension extension) {
        if (extension == null) {
            throw new IllegalArgumentException("Extensions.addExtension(Extension) - The supplied Extension is null.");
        }
        addComponent(extension);
    }

    /**
     * Removes the extension with the supplied OID, if present.
     *
     * @param extensionOid the OID of the extension to remove.
     */
    public void removeExtension(final X509ExtensionOid extensionOid) {
        final Extension extension = getExtension(extensionOid);
        if (extension != null) {
            removeComponent(extension);
        }
    }

    /**
     * Gets the OIDs of the critical extensions.
     *
     * @return a Set of OID Strings, possibly empty.
     */
    public Set getCriticalExtensionOIDs() {
        return getExtensionOIDs(true);
    }

    /**
     * Gets the OIDs of the non-critical extensions.
     *
     * @return a Set of OID Strings, possibly empty.
     */
    public Set getNonCriticalExtensionOIDs() {
        return getExtensionOIDs(false);
    }

    /**
     * Gets the value of an extension: the contents of its extnValue OCTET
     * STRING.
     *
     * @param extensionOid the extension OID.
     * @return the encoded extension value or <code>null</code> if absent.
     */
    public byte[] getExtensionValue(final Oid extensionOid) {
        final Extension extension = getExtension(extensionOid);
        if (extension == null) {
            return null;
        }
        return extension.getExtensionValue().getBytes();
    }

    /**
     * Checks for critical extensions that are not supported.
     *
     * @return <code>true</code> if a critical extension is not one of the
     *         certificate extensions of RFC 5280.
     */
    public boolean hasUnsupportedCriticalExtension() {
        final Set critical = getCriticalExtensionOIDs();
        critical.removeAll(Arrays.asList(new String[] {"2.5.29.9", "2.5.29.14", "2.5.29.15", "2.5.29.17", "2.5.29.18",
            "2.5.29.19", "2.5.29.30", "2.5.29.31", "2.5.29.32", "2.5.29.33", "2.5.29.35", "2.5.29.36", "2.5.29.37",
            "2.5.29.46", "2.5.29.54", "1.3.6.1.5.5.7.1.1", "1.3.6.1.5.5.7.1.11"}));
        return !critical.isEmpty();
    }

    /**
     * Gets the key usage bits, padded to the 9 named bits.
     *
     * @return the key usage bits or <code>null</code> if there is no key
     *         usage extension.
     * @throws CertificateException if the extension cannot be decoded.
     */
    public boolean[] getKeyUsage() throws CertificateException {
        final byte[] raw = getExtensionValue(Oids.keyUsage);
        if (raw == null) {
            return null;
        }
        try {
            final ASN1BitString bits = new ASN1BitString();
            bits.decode(new ByteArray(raw));
            final boolean[] usage = bits.toBooleanArray();
            if (usage.length >= KEY_USAGE_BITS) {
                return usage;
            }
            final boolean[] padded = new boolean[KEY_USAGE_BITS];
            System.arraycopy(usage, 0, padded, 0, usage.length);
            return padded;
        } catch (final IOException e) {
            throw new CertificateException("Extensions.getKeyUsage() - " + e.getMessage());
        } catch (final CoderException e) {
            throw new CertificateException("Extensions.getKeyUsage() - " + e.getMessage());
        } catch (final DecodeException e) {
            throw new CertificateException("Extensions.getKeyUsage() - " + e.getMessage());
        }
    }

    /**
     * Gets the path length constraint of the basic constraints extension.
     *
     * @return the path length constraint, <code>Integer.MAX_VALUE</code> for
     *         a CA without a limit, or -1 if the subject is not a CA or the
     *         extension is absent.
     * @throws CertificateException if the extension cannot be decoded.
     */
    public int getBasicConstraints() throws CertificateException {
        final byte[] raw = getExtensionValue(Oids.basicConstraints);
        if (raw == null) {
            return -1;
        }
        return new BasicConstraints(new ByteArray(raw)).getPathLengthConstraint();
    }

    private Extension getExtension(final Oid extensionOid) {
        if (extensionOid == null) {
            throw new IllegalArgumentException("Extensions.getExtension(Oid) - The supplied Oid is null.");
        }
        for (final Iterator iterator = iterator(); iterator.hasNext();) {
            final Extension extension = (Extension) iterator.next();
            if (extensionOid.equals(extension.getExtensionOID())) {
                return extension;
            }
        }
        return null;
    }

    private Set getExtensionOIDs(final boolean critical) {
        final Set oids = new TreeSet();
        for (final Iterator iterator = iterator(); iterator.hasNext();) {
            final Extension extension = (Extension) iterator.next();
            if (extension.isCritical() == critical) {
                oids.add(extension.getExtensionOID().getValue());
            }
        }
        return oids;
    }
}
