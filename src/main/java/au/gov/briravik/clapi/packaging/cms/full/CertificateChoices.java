package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.certs.X509CertificateAdapter;
import au.gov.briravik.clapi.certs.EmptySequence;
import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.security.cert.X509Certificate;

/**
 * Choice of an untagged X.509 certificate or one of the alternatives with implicit tags 0 to 3;
 * each tag must stay distinct so the alternatives can be told apart.
 */
public final class CertificateChoices extends Choice {

    public CertificateChoices() {
        // Add Choices.
        this.addChoice(new X509CertificateAdapter());
        this.addChoice(new ASN1Implicit(new ASN1Sequence(), 0));
        this.addChoice(new ASN1Implicit(new EmptySequence(), 1));
        this.addChoice(new ASN1Implicit(new EmptySequence(), 2));
        this.addChoice(new ASN1Implicit(new OidMapping(), 3));
    }

    /**
     * Sets the certificate as the current choice, replacing an existing certificate choice.
     *
     * @param certificate   The Certificate to set.
     */
    public void setCertificate(final X509Certificate certificate) {

        // BAD PARAMETERS
        if (certificate == null)
            throw new IllegalArgumentException("CertificateChoices(X509Certificate)" +
                                              " : X509Certificate is null.");

        // Convert to an actual X509Certificate.
        X509Certificate x509Cert = null;
        X509CertificateAdapter x509CA = null;
        // A CsiCertificate is unwrapped so the adapter holds the certificate from
        // getX509Certificate rather than the wrapper.
        if (certificate instanceof CsiCertificate) {
            x509Cert = ((CsiCertificate) certificate).getX509Certificate();
        }
        else {
            x509Cert = certificate;
        }

        // Set the certificate.
        x509CA = new X509CertificateAdapter(x509Cert);

        // Set the choice.
        this.replaceChoice(x509CA);
        // The registered certificate alternative is replaced, then made current; getCertificate
        // returns a value only when the current choice is an adapter.
        this.setChoice(x509CA);
    }

    /**
     * Returns the Certificate.
     *
     * @return  the Certificate, or <code>null</code> if no certificate.
     */
    public CsiCertificate getCertificate() {
        // Returns null when a tagged alternative is current; otherwise wraps the certificate in a
        // new CsiCertificate on every call.
        final ASN1TaggedObject current = this.getChoice();
        if (current instanceof X509CertificateAdapter)
            return new CsiCertificate(
                    ((X509CertificateAdapter) current).certificate);
        return null;
    }

}
