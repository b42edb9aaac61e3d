/*
 * Holds a CMS set of certificate revocation lists as an ASN.1 SET OF whose elements are CsiX509CRL
 * objects. Each CRL, whether given to the constructor or to addCRL, goes through toCsiX509CRL, so
 * the set only receives that class. getCRLs copies the elements into a new list.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.SetOf;
import au.gov.briravik.clapi.certs.CsiX509CRL;

import java.io.ByteArrayInputStream;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * CMS CertificateRevocationLists
 * CertificateRevocationLists ::= SET OF CertificateList
 */
public class Crls extends SetOf {

    /**
     * The element class handed to SetOf, so both constructors fix the same component type.
     */
    private static Class csiX509CRLClass = CsiX509CRL.class;

    public Crls() {
        super(csiX509CRLClass);
    }

    public Crls(X509CRL crl) {

        super(csiX509CRLClass);

        // A null CRL is rejected before any conversion is attempted.
        if (crl == null)
            throw new IllegalArgumentException("Crls(X509CRL) : " +
                    "X509CRL is null.");

        addComponent(toCsiX509CRL(crl));
    }

    public void addCRL(X509CRL crl) {
        if (crl == null)
            throw new IllegalArgumentException("Crls.addCRL(X509CRL) : " +
                    "X509CRL is null.");

        addComponent(toCsiX509CRL(crl));
    }

    /**
     * The CRL as a CsiX509CRL: one from another provider is read from its encoding.
     */
    private static CsiX509CRL toCsiX509CRL(X509CRL crl) {
        // A CsiX509CRL is added as the same object, without being re-encoded.
        if (crl instanceof CsiX509CRL)
            return (CsiX509CRL) crl;
        try {
            return new CsiX509CRL(new ByteArrayInputStream(crl.getEncoded()));
        } catch (CRLException e) {
            // Decoding failures surface as IllegalArgumentException, keeping the CRLException
            // message.
            throw new IllegalArgumentException("Crls : the X509CRL cannot be read (" + e.getMessage() + ").");
        }
    }

    public Collection getCRLs() {
        // The list is separate from the set, so adding to or removing from it leaves the set
        // unchanged.
        Collection result = new ArrayList();

        for (Iterator i = iterator(); i.hasNext();) {
            result.add(i.next());
        }
        return result;
    }
}
