package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.certs.IssuerAndSerialNumber;
import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.security.cert.CertificateException;

/**
 * Identifier ASN1 object.
 * Identifiers are used to identify Recipients in KeyTransRecipientInfos.
 * <p/>
 * <p/>
 * Identifier ::= CHOICE {
 * issuerAndSerialNumber IssuerAndSerialNumber,
 * subjectKeyIdentifier [0] SubjectKeyIdentifier
 * }
 * Currently only the issuerAndSerialNumber flavour of Identifier is supported.
 */
final class Identifier extends Choice {

    /**
     * Decoding form: registers both alternatives, issuerAndSerialNumber and the [0] implicit
     * OctetString subjectKeyIdentifier.
     */
    public Identifier() {

        super();

        addChoice(new IssuerAndSerialNumber());
        addChoice(new ASN1Implicit(new OctetString(), 0));
    }

    /**
     * Encoding form: registers and selects only the issuerAndSerialNumber alternative.
     * CertificateException comes from building it.
     */
    public Identifier(CsiCertificate certificate) throws CertificateException {
        super();

        if (certificate == null)
            throw new IllegalArgumentException("Identifier(CsiCertificate) : " +
                                               "CsiCertificate is null.");

        IssuerAndSerialNumber ias = new IssuerAndSerialNumber(certificate);

        addChoice(ias);
        setChoice(ias);
    }

    // --- Accessors ---

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        // Valid only when issuerAndSerialNumber is the chosen alternative, since the cast assumes
        // that type.
        return (IssuerAndSerialNumber) getChoice();
    }

}
