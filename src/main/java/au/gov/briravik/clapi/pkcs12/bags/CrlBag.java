/*
 * Models a PKCS#12 CRL bag: an ASN.1 SEQUENCE of a crlId OID and a crlValue under explicit tag
 * [0], whose type is resolved from crlId through mappings, where only the X.509 CRL OID is
 * registered, as OCTET STRING. The encoding constructor stores the CRL's DER bytes under that OID,
 * and getCrl parses them back with the X.509 certificate factory.
 */
package au.gov.briravik.clapi.pkcs12.bags;

import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.Providers;

import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

public class CrlBag extends ASN1Sequence {
    private static final ASN1AnyDefinedByMapping mappings = new ASN1AnyDefinedByMapping();
    static Class octetStringClass;

    /**
     * Components start without values; crlValue finds its type by looking up the component named
     * crlId in this sequence.
     */
    public CrlBag() {
        addComponent(new ASN1ObjectIdentifier(), "crlId");
        addComponent(new ASN1Explicit(new ASN1AnyDefinedBy(this, "crlId", mappings), 0), 
                "crlValue");
    }

    public CrlBag(X509CRL crl) throws CRLException {
        if (crl == null) {
            throw (new IllegalArgumentException(
                    "CrlBag(X509CRL) - X509CRL is null."));
        }
        addComponent(new ASN1ObjectIdentifier(Oids.x509CRL), "crlId");
        addComponent(new ASN1Explicit(new ASN1AnyDefinedBy(this, "crlId", mappings, new OctetString(crl.getEncoded())), 0), 
                "crlValue");
    }

    public Oid getCrlId() {
        return ((ASN1ObjectIdentifier) getComponent("crlId")).oid;
    }

    /**
     * The crlId is not checked here: the cast assumes crlValue holds an octet string, and its
     * bytes are always read as an X.509 CRL.
     */
    public CRL getCrl() throws CRLException, CertificateException {
        ASN1Explicit crlValue = (ASN1Explicit) getComponent("crlValue");
        ASN1Interface primitive = crlValue.getPrimitive();

        CertificateFactory factory = Providers.getX509Factory();

        return (factory.generateCRL(((OctetString) primitive).getInputStream2()));
    }

    static Class class$(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError().initCause(e));
        }
    }

    static {
        mappings.addMapping(Oids.x509CRL, 
                octetStringClass == null ? (octetStringClass = OctetString.class) : 
                        octetStringClass);
    }
}
