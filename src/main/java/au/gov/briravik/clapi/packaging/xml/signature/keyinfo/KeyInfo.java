/*
 * Builds or wraps the XML-DSig KeyInfo element and resolves a public key from its contents. New
 * instances collect KeyValue and X509Data children through the add methods; the getters find a
 * child of each kind by name and wrap it. getPublicKey prefers a KeyValue and only falls back to
 * the first certificate of an X509Data when no KeyValue exists.
 */
package au.gov.briravik.clapi.packaging.xml.signature.keyinfo;

import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignatureException;

import java.security.PublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeyInfo extends XMLElement {
    public KeyInfo(Document d) {
        super(d, "KeyInfo", "http://www.w3.org/2000/09/xmldsig#");
        addReturn("    ");
    }

    private KeyInfo(Element e) {
        super(e);
    }

    public void addKeyValue(KeyValue kv) {
        if (null == kv) throw new IllegalArgumentException("KeyInfo.addKeyValue(KeyValue) - The supplied KeyValue is null.");
        // Children are appended in call order, each followed by an indent string, so adding a
        // KeyValue and then an X509Data keeps that order.
        addChild(kv);
        addReturn("    ");
    }

    public void addX509Data(X509Data x509) {
        if (null == x509) throw new IllegalArgumentException("KeyInfo.addX509Data(X509Data) - The supplied X509Data is null.");
        addChild(x509);
        addReturn("    ");
    }

    public KeyValue getKeyValue() {
        Element e = findChild("KeyValue", "http://www.w3.org/2000/09/xmldsig#");
        if (e == null) return null;
        return KeyValue.getInstance(e);
    }

    public X509Data getX509Data() {
        Element e = findChild("X509Data", "http://www.w3.org/2000/09/xmldsig#");
        if (e == null) return null;
        return X509Data.getInstance(e);
    }

    public PublicKey getPublicKey() throws XMLSignatureException {
        KeyValue kv = getKeyValue();
        // With no KeyValue the X509Data is used; if it is absent or holds no certificates, the
        // result is null rather than an exception.
        if (kv == null) {
            X509Data x509 = getX509Data();
            if (x509 == null) return null;
            CertificateCollection certs = x509.getCertificates();
            if ((certs == null) || (certs.isEmpty())) return null;
            // Only certificate 0 is used; any further certificates in the collection are ignored
            // here.
            return certs.getCertificate(0).getPublicKey();
        }
        return kv.getPublicKey();
    }

    public CertificateCollection getCertificates() throws XMLSignatureException {
        X509Data x509 = getX509Data();
        // Returns null when no X509Data child exists, which callers must tell apart from an empty
        // collection.
        if (x509 == null) return null;
        return x509.getCertificates();
    }

    public static KeyInfo getInstance(Element e) {
        if (null == e) throw new IllegalArgumentException("KeyInfo.getInstance(Element) - The supplied Element is null.");
        if (!e.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")) throw new IllegalArgumentException("KeyInfo.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");
        if (!e.getLocalName().equals("KeyInfo")) throw new IllegalArgumentException("KeyInfo.getInstance(Element) - The supplied Element is not a KeyInfo.");
        return new KeyInfo(e);
    }
}
