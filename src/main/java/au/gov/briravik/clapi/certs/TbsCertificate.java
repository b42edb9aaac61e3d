package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.clapi.asn1.ASN1Default;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.DecodeException;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.ExtensionOid;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

/**
 * The "to be signed" portion of the certificate.
 *
 * <pre>
 * TBSCertificate  ::=  SEQUENCE  {
 *      version         [0]  EXPLICIT Version DEFAULT v1,
 *      serialNumber         CertificateSerialNumber,
 *      signature            AlgorithmIdentifier,
 *      issuer               Name,
 *      validity             Validity,
 *      subject              Name,
 * subjectPublicKeyInfo SubjectPublicKeyInfo,
 * issuerUniqueID  [1]  IMPLICIT UniqueIdentifier OPTIONAL,
 * -- If present, version shall be v2 or v3
 * subjectUniqueID [2]  IMPLICIT UniqueIdentifier OPTIONAL,
 * -- If present, version shall be v2 or v3
 * extensions      [3]  EXPLICIT Extensions OPTIONAL
 * -- If present, version shall be v3
 * }
 * </pre>
 */
public final class TbsCertificate extends ASN1Sequence {

    /**
     * Default constructor.
     */
    public TbsCertificate() {

        // Component order mirrors TBSCertificate, and the getters look components up by these
        // names. An absent version field decodes as the default 0, which is v1.
        addComponent(new ASN1Default(new ASN1Explicit(new Asn1Integer(), 0), BigInteger.valueOf(0)), "version");
        addComponent(new Asn1Integer(), "serialNumber");
        // This component is named "signatureAlgorithm", not "signature" as in the schema;
        // getSignatureAlgorithm depends on this name.
        addComponent(new AlgorithmIdentifier(), "signatureAlgorithm");
        addComponent(new Name(), "issuer");
        addComponent(new Validity(), "validity");
        addComponent(new Name(), "subject");
        addComponent(new SubjectPublicKeyInfo(), "subjectPublicKeyInfo");
        // The unique IDs are IMPLICIT [1] and [2] and the extensions are EXPLICIT [3], as in the
        // schema. Changing a tag number or the tagging mode changes the DER.
        addComponent(new Optional(new ASN1Implicit(new ASN1BitString(), 1)), "issuerUniqueID");
        addComponent(new Optional(new ASN1Implicit(new ASN1BitString(), 2)), "subjectUniqueID");
        addComponent(new Optional(new ASN1Explicit(new Extensions(), 3)), "extensions");
    }

    /**
     * Checks if this <code>TbsCertificate</code> has any critical extension
     * OIDs which are unsupported.
     *
     * @return <code>true</code> if this <code>TbsCertificate</code> has any
     *         critical extension OIDs which are unsupported.
     */
    public boolean hasUnsupportedCriticalExtension() {

        // A certificate without extensions can have no unsupported critical extension.
        final Extensions extensions = getExtensions();
        if (extensions != null) {
            return (extensions.hasUnsupportedCriticalExtension());
        } else {
            return (false);
        }
    }

    /**
     * Checks that the certificate is valid at the supplied date.
     *
     * @param date
     *            the date for which the validity is being checked.
     * @throws CertificateExpiredException
     *             Thrown if the certificate has expired.
     * @throws CertificateNotYetValidException
     *             Thrown if the certificate is not yet valid.
     * @throws IllegalArgumentException
     *             Thrown if the supplied Date is null.
     */
    public void checkValidity(final Date date) throws CertificateExpiredException, CertificateNotYetValidException {

        if (date == null) {
            throw new IllegalArgumentException(
                    "TbsCertificate.checkValidity(Date) - The supplied Date is null.");
        }

        final Validity certValidity = getValidity();
        // A result of -1 is reported as not yet valid and 1 as expired. Every other result returns
        // normally, meaning the date is accepted.
        int ret = certValidity.compare(date);
        if (ret == -1) {
            throw new CertificateNotYetValidException(
                    "TbsCertificate.checkValidity(Date) - The certificate is not yet valid, "
                    + date.toString() + " is before " + certValidity.getNotBefore());
        }
        if (ret == 1) {
            throw new CertificateExpiredException("TbsCertificate.checkValidity(Date) - "
                    + "The certificate is expired, "
                    + date.toString() + " is after " + certValidity.getNotAfter());
        }
    }

    /**
     * Obtains the Set of OIDs of critical extensions.
     *
     * @return the Set of OIDs of critical extensions.
     */
    public Set getCriticalExtensionOIDs() {

        // Returns null rather than an empty set when there are no extensions, so callers must
        // check for null.
        final Extensions extensions = getExtensions();
        Set criticalExtensions = null;
        if (extensions != null) {
            criticalExtensions = extensions.getCriticalExtensionOIDs();
            return (criticalExtensions);
        } else {
            return (null);
        }
    }

    /**
     * Gets the certificate version from this object's version field.
     *
     * @return the <code>int</code> value in the version field.
     */
    public int getVersion() {

        // getPrimitive unwraps the default and the explicit tag. The value is the encoded number,
        // so a v1 certificate reads 0 and a v3 certificate reads 2.
        return (((Asn1Integer)getComponent("version").getPrimitive()).value.intValue());
    }

    /**
     * Obtains the Set of OIDs of non-critical extensions.
     *
     * @return the <code>Set</code> of Non-critical extensions.
     */
    public Set getNonCriticalExtensionOIDs() {

        final Extensions extensions = getExtensions();
        Set nonCriticalExtensions = null;
        if (extensions != null) {
            nonCriticalExtensions = extensions.getNonCriticalExtensionOIDs();
            return (nonCriticalExtensions);
        } else {
            return (null);
        }
    }

    /**
     * Gets the certificate serial number from this object's serial number
     * field.
     *
     * @return the certificate serial number.
     */
    public BigInteger getSerialNumber() {

        // The serial is kept as a BigInteger because certificate serial numbers may exceed the
        // range of long.
        return (((Asn1Integer)getComponent("serialNumber")).value);
    }

    /**
     * Gets the extension value.
     *
     * @param extensionOid
     *            the Extension OID.
     * @return the extension as a byte array or <code>null</code> if there are
     *         no extensions.
     * @throws IllegalArgumentException
     *             thrown if the supplied <code>ExtensionOid</code> is
     *             <code>null</code>.
     */
    public byte[] getExtensionValue(final ExtensionOid extensionOid) {

        // The null check applies even when the certificate has no extensions.
        if (extensionOid == null) {
            throw new IllegalArgumentException("TbsCertificate(ExtensionOid) - "
                    + "The supplied ExtensionOid is null.");
        }

        final Extensions extensions = getExtensions();
        if (extensions != null) {
            return (extensions.getExtensionValue(extensionOid));
        } else {
            return (null);
        }
    }

    /**
     * Gets the issuer <code>Name</code> from this object's issuer field.
     *
     * @return the issuer <code>Name</code>.
     */
    public Principal getIssuer() {

        return ((Name)getComponent("issuer"));
    }

    /**
     * Gets the Public Key of the Subject.
     *
     * @return the Public Key of the Subject.
     * @throws CertificateException
     *             thrown if a conversion error occurs.
     */
    public PublicKey getPublicKey() throws CertificateException {

        try {
            // Every failure, including an unsupported algorithm, becomes a CertificateException
            // that carries only exception.toString(), not the cause.
            return (((SubjectPublicKeyInfo)getComponent("subjectPublicKeyInfo")).getPublicKey());
        } catch (final Exception exception) {
            throw new CertificateException("TbsCertificate.getPublicKey() - " + exception.toString());
        }
    }

    /**
     * Gets the subject <code>Name</code> from this object's subject field.
     *
     * @return the subject <code>Name</code>.
     */
    public Principal getSubject() {

        return ((Name)getComponent("subject"));
    }

    /**
     * Gets the not before date from the validity period of the certificate.
     *
     * @return the not before date.
     */
    public Date getNotBefore() {

        return (getValidity().getNotBefore());
    }

    /**
     * Gets the not after date from the validity period of the certificate.
     *
     * @return the not after date.
     */
    public Date getNotAfter() {

        return (getValidity().getNotAfter());
    }

    /**
     * Gets the issuer unique ID as a bit-boolean array or <code>null</code> if
     * it is absent or cannot be decoded.
     *
     * @return a bit-boolean array or <code>null</code>.
     */
    public boolean[] getIssuerUniqueID() {

        final Optional uniqueId = ((Optional)getComponent("issuerUniqueID"));

        // Absent and undecodable IDs both return null, so callers cannot tell the two cases apart.
        if (uniqueId.exists) {
            try {
                final ASN1BitString bitString = (ASN1BitString)uniqueId.getPrimitive();
                return (bitString.toBooleanArray());
            } catch (final DecodeException decodeException) {
                return (null);
            }
        } else {
            return (null);
        }
    }

    /**
     * Gets the subject unique ID as a bit-boolean array or <code>null</code> if
     * it is absent or cannot be decoded.
     *
     * @return a bit-boolean array or <code>null</code>.
     */
    public boolean[] getSubjectUniqueID() {

        final Optional uniqueId = ((Optional)getComponent("subjectUniqueID"));

        if (uniqueId.exists) {
            try {
                final ASN1BitString bitString = (ASN1BitString)uniqueId.getPrimitive();
                return (bitString.toBooleanArray());
            } catch (final DecodeException decodeException) {
                return (null);
            }
        } else {
            return (null);
        }
    }

    /**
     * Get Key Usage as a boolean array.
     *
     * @return the key usage as a bit-boolean array, or <code>null</code> if
     *         there are no extensions or they cannot be read.
     */
    public boolean[] getKeyUsage() {

        Extensions extensions;
        try {
            // The CertificateException caught here comes from reading the key usage, since
            // getExtensions itself throws none. Both a read failure and no extensions give null.
            extensions = getExtensions();
            if (extensions != null) {
                return (extensions.getKeyUsage());
            } else {
                return (null);
            }
        } catch (final CertificateException certificateException) {
            return (null);
        }
    }

    /**
     * Gets the basic constraints of the certificate
     *
     * @return the basic constraints value from the extensions, or -1 if there
     *         are no extensions or they cannot be read.
     */
    public int getBasicConstraints() {

        // -1 is returned both when there are no extensions and when they cannot be read.
        try {
            final Extensions extensions = getExtensions();
            if (extensions != null) {
                return (extensions.getBasicConstraints());
            } else {
                return (-1);
            }
        } catch (final CertificateException certificateException) {
            return (-1);
        }
    }

    /**
     * Gets the Validity.
     *
     * @return the Validity.
     */
    private Validity getValidity() {

        return ((Validity)getComponent("validity"));
    }

    /**
     * Gets the signature algorithm identifier.
     *
     * @return the signature algorithm identifier.
     */
    protected AlgorithmIdentifier getSignatureAlgorithm() {

        return ((AlgorithmIdentifier)getComponent("signatureAlgorithm"));
    }

    /**
     * Gets the Extensions.
     *
     * @return the Extensions or <code>null</code> if none exist.
     */
    private Extensions getExtensions() {

        final Optional extensions = ((Optional)getComponent("extensions"));

        if (extensions.exists) {
            // getPrimitive unwraps the Optional and the explicit [3] tag to reach the Extensions.
            return ((Extensions)extensions.getPrimitive());
        } else {
            return (null);
        }
    }

    /**
     * Returns the String representation of the object.
     *
     * @return The String in string format.
     */
    public String toString() {

        // The summary leaves out the public key, unique IDs and extensions. Issuer and subject
        // appear through Name.toString.
        final StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Version: " + getVersion() + "\n");
        stringBuffer.append("Serial:  " + getSerialNumber() + "\n");
        stringBuffer.append("Sig Alg: " + getSignatureAlgorithm().getAlgorithmName() + "\n");
        stringBuffer.append("Issuer:  " + getIssuer() + "\n");
        stringBuffer.append("Not Bef: " + getValidity().getNotBefore() + "\n");
        stringBuffer.append("Not Aft: " + getValidity().getNotAfter() + "\n");
        stringBuffer.append("Subject: " + getSubject() + "\n");
        return (stringBuffer.toString());
    }

}

/*
 * end class TbsCertificate
 */
