/*
 * Models the CMS OriginatorInfo sequence with two optional fields: a certificate set under
 * implicit tag 0 and revocation information under implicit tag 1. An absent field is stored as an
 * Optional with no value, and the getters turn that absence into null. CRLs are stored through
 * RevocationInfoChoices and rebuilt into a Crls object when read.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.certs.CsiX509CRL;

import java.util.Collection;
import java.util.Iterator;

/**
 * OriginatorInfo ::= SEQUENCE {
 *		certs [0] IMPLICIT CertificateSet OPTIONAL,
 *		crls [1] IMPLICIT RevocationInfoChoices OPTIONAL }
 */
public final class OriginatorInfo extends ASN1Sequence {

    private static final String idCerts			= "certs";
    private static final String idRevocation	= "revocationChoices";

    /**
     * Creates an empty originator info object.
     */
    public OriginatorInfo() {
        addComponent(new Optional(new ASN1Implicit(new CertificateSet(), 0)), idCerts);
        addComponent(new Optional(new ASN1Implicit(new RevocationInfoChoices(), 1)), idRevocation);
    }

    public OriginatorInfo(CertificateSet certs, Crls crls) {

        if (certs != null)
            addComponent(new Optional(new ASN1Implicit(certs, 0)), idCerts);
        else
            addComponent(new Optional(null, false), idCerts);

        // Only the CRL collection is copied into a new RevocationInfoChoices, and the Crls object
        // itself is not kept.
        if (crls != null)
            addComponent(new Optional(
                    new ASN1Implicit(
                            new RevocationInfoChoices(crls.getCRLs()), 1)), idRevocation);
        else
            addComponent(new Optional(null, false), idRevocation);
    }

    public CertificateSet getCertificates() {
        CertificateSet result = null;

        Optional optional = (Optional)getComponent(idCerts);

        if(optional.exists) {
            result = (CertificateSet)optional.getPrimitive();
        }

        return result;
    }

    public Crls getCRLs() {
        Crls result = null;
        // When the revocation field is absent this collection is empty, so the method returns null
        // rather than an empty Crls.
        Collection crls = getRevocationInfoChoices().getCrls();
        if(crls.size() > 0)
            result = new Crls();
        for (Iterator i = crls.iterator(); i.hasNext(); )
        {
            CsiX509CRL crl = (CsiX509CRL) i.next();
            // This holds whenever the loop runs, because a non-empty collection created result
            // above.
            assert result != null;
            result.addCRL(crl);
        }
        return result;
    }

    RevocationInfoChoices getRevocationInfoChoices() {
        RevocationInfoChoices result;

        Optional optional = (Optional)getComponent(idRevocation);

        if(optional.exists) {
            result = (RevocationInfoChoices)optional.getPrimitive();
        } else {
            // An absent field yields a new, empty RevocationInfoChoices, so getCRLs never gets
            // null here.
            result = new RevocationInfoChoices();
        }
        return result;
    }
}
