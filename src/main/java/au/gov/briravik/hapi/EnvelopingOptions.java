package au.gov.briravik.hapi;

import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.SymmetricCipherOid;
import au.gov.briravik.clapi.crypto.CertificateCollection;

/**
 * Used to hold parameters that affect enveloping a message.
 */
public final class EnvelopingOptions {

    /**
     * Represents the recipient that will be used to encrypt the message.
     */
    public CertificateCollection recipients;

    /**
     * The cipher to use when encoding the message.
     */
    public SymmetricCipherOid cipherOid = Oids.tripleDesCBC;


    /**
     * Constructor. The supplied CertificateCollection cannot be null and must contain at least one certificate. The
     * cipherOID field defaults to Triple des.
     *
     * @param recipient The recipient that will be used to encrypt the message.
     */
    public EnvelopingOptions(CertificateCollection recipient) {
        // These are the same checks as in setRecipients. Together they keep recipients non-null
        // and non-empty on every path through this class; only direct writes to the public field
        // skip them.
        if (recipient == null)
            throw new IllegalArgumentException("EnvelopingParameters(CertificateCollection) - CertificateCollection " +
                    "is null.");
        if (recipient.isEmpty())
            throw new IllegalArgumentException("EnvelopingParameters(CertificateCollection) - CertificateCollection " +
                    "is empty.");

        // The caller's collection is stored, not copied, so later changes to it reach any message
        // enveloped with these options.
        recipients = recipient;
    }

    /**
     * Sets the set of certificates to be used to encrypt the message. The supplied collection cannot be null and must
     * contain at least one certificate.
     *
     * @param recipient The recipients that will be used to encrypt the message.
     */
    public void setRecipients(CertificateCollection recipient) {
        if (recipient == null)
            throw new IllegalArgumentException("EnvelopingParameters.setRecipients(CertificateCollection) - " +
                    "CertificateCollection is null.");
        if (recipient.isEmpty())
            throw new IllegalArgumentException("EnvelopingParameters.setRecipients(CertificateCollection) - " +
                    "CertificateCollection is empty.");

        recipients = recipient;
    }

    /**
     * Sets the Cipher that will be used to encrypt the message. The default is Triple des. The OID cannot be null.
     *
     * @param alg       The cipher used to encrypt the message.
     */
    public void setCipherOid(SymmetricCipherOid alg) {
        // Null is rejected so that cipherOid always names a cipher when CmsPackageFormat reads it.
        if (alg == null)
            throw new IllegalArgumentException("EnvelopingParameters.setCipherOid(SymmetricCipherOid) - " +
                    "SymmetricCipherOid is null.");

        cipherOid = alg;
    }
}
