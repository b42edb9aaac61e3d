/*
 * Models a PKCS#12 certificate bag as an ASN.1 SEQUENCE of a certId OID and a certValue under
 * explicit tag [0], whose inner type is picked from certId through the shared mappings table. The
 * static block registers X.509 certificates as OCTET STRING and SDSI certificates as IA5String.
 * Building from an X509Certificate stores its DER encoding in that octet string, and
 * getCertificate reverses this by parsing the bytes with the X.509 certificate factory.
 */
package au.gov.briravik.clapi.pkcs12.bags;

import au.gov.briravik.clapi.asn1.IA5String;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.common.utils.Providers;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertBag extends ASN1Sequence {
    /**
     * Shared by all instances and filled once by the static block, so a new certificate type needs
     * its own addMapping call there.
     */
    private static final ASN1AnyDefinedByMapping mappings = new ASN1AnyDefinedByMapping();
    static Class octetStringClass;
    static Class sdsiCertificateClass;

    /**
     * Components start without values; certValue finds its type by reading the component named
     * certId in this sequence, so that name must match here and in the accessors.
     */
    public CertBag() {
        addComponent(new ASN1ObjectIdentifier(), "certId");
        addComponent(new ASN1Explicit(new ASN1AnyDefinedBy(this, "certId", mappings), 0), 
                "certValue");
    }

    public CertBag(X509Certificate certificate, Oid certType)
            throws CertificateEncodingException {
        if (certificate == null) {
            throw (new IllegalArgumentException(
                    "CertBag(X509Certificate,Oid) - X509Certificate is null."));
        }
        if (certType == null) {
            throw (new IllegalArgumentException(
                    "CertBag(X509Certificate,Oid) - Oid is null."));
        }
        // Only the X.509 type is accepted because the value is always built from
        // certificate.getEncoded() as an octet string.
        if (!(certType.equals(Oids.x509Certificate))) {
            throw (new IllegalArgumentException(
                    "CertBag(X509Certificate,Oid) - Only X509Certificates are supported. Oid must be Oids.x509Certificate."));
        }
        addComponent(new ASN1ObjectIdentifier(certType), "certId");
        addComponent(new ASN1Explicit(new ASN1AnyDefinedBy(this, "certId", mappings, new OctetString(certificate.getEncoded())), 0), 
                "certValue");
    }

    public Oid getCertId() {
        return ((ASN1ObjectIdentifier) getComponent("certId")).oid;
    }

    public CsiCertificate getCertificate() throws CertificateException {
        ASN1Explicit certValue = (ASN1Explicit) getComponent("certValue");

        ASN1Interface primitive = certValue.getPrimitive();

        CsiCertificate result = null;
        // Any other certId, such as the SDSI type, yields null rather than an exception; the cast
        // below relies on the X.509 OID mapping to OctetString.
        if (getCertId().equals(Oids.x509Certificate)) {
            CertificateFactory factory = Providers.getX509Factory();

            X509Certificate certificate = (X509Certificate) factory.
                    generateCertificate(((OctetString) primitive).getInputStream2());

            result = new CsiCertificate(certificate);
        }

        return result;
    }

    static Class class$(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError().initCause(e));
        }
    }

    static {
        mappings.addMapping(Oids.x509Certificate,
                octetStringClass == null ? (octetStringClass = OctetString.class) : 
                        octetStringClass);
        mappings.addMapping(Oids.sdsiCertificate,
                sdsiCertificateClass == null ? 
                        (sdsiCertificateClass = IA5String.class)
                        : sdsiCertificateClass);
    }
}
