package au.gov.briravik.clapi.pkcs12;

import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/******************************************************************************/
/**
 * An identity: a private key, the user certificate of the key and the
 * certificates of its issuers.
 */
/******************************************************************************/
public class CertificateChain {
    /**
     * The private key of the identity.
     */
    public final PrivateKey privateKey;

    /**
     * The certificates; the first is the user certificate.
     */
    private final List certificates = new ArrayList();

    /**
     * Creates an identity for the given private key, without certificates.
     */
    public CertificateChain(PrivateKey privateKey) {
        // The key is fixed for the life of the chain; every user certificate is checked against
        // it.
        if (privateKey == null)
            throw new IllegalArgumentException("CertificateChain(PrivateKey) - "
                                               + "PrivateKey is null.");
        this.privateKey = privateKey;
    }

    /**
     * Sets the user certificate, if it matches the private key.
     *
     * @return false if the certificate does not belong to the private key.
     */
    public boolean addUserCertificate(CsiCertificate certificate) {
        // A null certificate, or one whose key does not match, is refused with false, and the
        // chain is left unchanged.
        if (certificate == null || !certificate.hasMatchingPrivateKey(privateKey))
            return false;

        // Removing first moves an existing copy to the front instead of listing it twice. For
        // example, [A, U] becomes [U, A].
        certificates.remove(certificate);
        certificates.add(0, certificate);
        return true;
    }

    /**
     * Replaces the issuer certificates (all but the user certificate) with
     * those of the collection, which may be null.
     */
    public void setIssuerChain(CertificateCollection issuers) {
        // Keeps only index 0, so a chain of three becomes one. On an empty chain nothing is
        // removed.
        while (certificates.size() > 1)
            certificates.remove(certificates.size() - 1);

        if (issuers != null)
            addChain(issuers);
    }

    /**
     * Appends a certificate that is not yet in the chain; the first
     * certificate added is the user certificate.
     */
    public void addCertificate(CsiCertificate certificate) {
        if (certificate == null)
            throw new IllegalArgumentException("CertificateChain.addCertificate("
                                               + "CsiCertificate) - CsiCertificate"
                                               + " is null.");
        // Uses equals on CsiCertificate, so an equal certificate already present is silently
        // dropped.
        if (!certificates.contains(certificate))
            certificates.add(certificate);
    }

    /**
     * Appends the certificates of the collection that are not yet in the chain.
     */
    public void addChain(CertificateCollection chain) {
        // The collection must not be null. Each element is cast to CsiCertificate, so other
        // element types throw ClassCastException.
        for (Iterator it = chain.iterator(); it.hasNext(); )
            addCertificate((CsiCertificate)it.next());
    }

    /**
     * Gets the certificates, the user certificate first.
     */
    public CsiCertificate[] getCertificates() {
        return (CsiCertificate[])certificates.toArray(
            new CsiCertificate[certificates.size()]);
    }

    /**
     * Tells whether the identity includes a certificate for its key, i.e.
     * whether there is anything to import.
     */
    public boolean isIncluded() {
        // Tests emptiness only, so any added certificate makes this true.
        return !certificates.isEmpty();
    }
}
