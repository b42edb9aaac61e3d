package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.common.Attributes;

/**
 * The PKCS #10 certification request information.
 *
 * <pre>
 * CertificationRequestInfo ::= SEQUENCE {
 *      version       INTEGER { v1(0) },
 *      subject       Name,
 *      subjectPKInfo SubjectPublicKeyInfo,
 *      attributes    [0] IMPLICIT Attributes }
 * </pre>
 */
public final class CertificationRequestInfo extends ASN1Sequence {

    /**
     * Creates the request information.
     *
     * @param subject the subject name requested.
     * @param publicKeyInfo the public key to be certified.
     * @param attributes the attributes of the request (e.g. the extension
     *            request).
     */
    public CertificationRequestInfo(final Name subject, final SubjectPublicKeyInfo publicKeyInfo,
            final Attributes attributes) {

        if (subject == null) {
            throw new IllegalArgumentException("CertificationRequestInfo(Name, SubjectPublicKeyInfo, Attributes) - "
                    + "The supplied Name is null.");
        }
        if (publicKeyInfo == null) {
            throw new IllegalArgumentException("CertificationRequestInfo(Name, SubjectPublicKeyInfo, Attributes) - "
                    + "The supplied SubjectPublicKeyInfo is null.");
        }

        // The version is always 0, which stands for v1.
        addComponent(new Asn1Integer(0), "version");
        addComponent(subject, "subject");
        addComponent(publicKeyInfo, "subjectPKInfo");
        // attributes is required by the definition, so a null argument is replaced by new
        // Attributes(). It is tagged [0] in place of its universal tag.
        addComponent(new ASN1Implicit(attributes != null ? attributes : new Attributes(), 0), "attributes");
    }
}
