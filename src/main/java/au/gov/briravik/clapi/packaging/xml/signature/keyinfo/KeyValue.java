/*
 * Represents the XML-DSig KeyValue element, which holds exactly one RSAKeyValue or DSAKeyValue
 * child. The constructor picks the child type from the Java key's interface. getPublicKey goes the
 * other way: it checks there is a single dsig child element, dispatches on its local name to
 * RSAKeyValue or DSAKeyValue, and returns the key they rebuild.
 */
package au.gov.briravik.clapi.packaging.xml.signature.keyinfo;

import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.XMLException;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignatureException;

import java.security.Key;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeyValue extends XMLElement {
    public KeyValue(Document d, Key key) throws XMLSignatureException {
        super(d, "KeyValue", "http://www.w3.org/2000/09/xmldsig#");
        if (null == key) throw new IllegalArgumentException("KeyValue(Document, Key) - The supplied Key is null.");
        addReturn("      ");
        // RSA keys are tested first; any other key type, private keys included, is refused with
        // IllegalArgumentException.
        if ((key instanceof RSAPublicKey)) addChild(new RSAKeyValue(d, (RSAPublicKey)key));
        else if ((key instanceof DSAPublicKey)) addChild(new DSAKeyValue(d, (DSAPublicKey)key));
        else throw new IllegalArgumentException("KeyValue(Document, Key) - The supplied Key must be an instanceof RSAPublicKey or DSAPublicKey.");
        addReturn("      ");
    }

    private KeyValue(Element e) {
        super(e);
    }

    public PublicKey getPublicKey() throws XMLSignatureException {
        try {
            Element e = getElement();
            // "*" matches any local name in the dsig namespace, so zero children or two (say an
            // RSAKeyValue next to a DSAKeyValue) both fail here.
            int children = numberOfChildren(e, "*", "http://www.w3.org/2000/09/xmldsig#");
            if (children != 1) throw new XMLSignatureException("KeyValue.getPublicKey() - A KeyValue is expected to have one and only one child Element.");
            Element child = findChild(e, "*", "http://www.w3.org/2000/09/xmldsig#");
            String localName = child.getLocalName();
            // The local name picks the subtype; its getInstance then repeats the namespace and
            // name checks, and DSAKeyValue.getInstance also requires Y and a paired P and Q.
            if (localName.equals("RSAKeyValue")) {
                RSAKeyValue rsaKeyValue = RSAKeyValue.getInstance(child);
                return rsaKeyValue.getPublicKey();
            }
            if (localName.equals("DSAKeyValue")) {
                DSAKeyValue dsaKeyValue = DSAKeyValue.getInstance(child);
                return dsaKeyValue.getPublicKey();
            }
            // A single dsig child of another name, e.g. an X509Data, ends here.
            throw new XMLSignatureException(new StringBuffer().append("KeyValue.getPublicKey() - The Element '").append(localName).append("' is an unsupported KeyValue Element.").toString());
        } catch (XMLException ex) {
            throw new XMLSignatureException("KeyValue.getPublicKey()", ex);
        }
    }

    public static KeyValue getInstance(Element element) {
        if (null == element) throw new IllegalArgumentException("KeyValue.getInstance(Element) - The supplied Element is null.");
        String ns = element.getNamespaceURI();
        // A null namespace is refused the same way as a wrong one.
        if ((null == ns) || (!ns.equals("http://www.w3.org/2000/09/xmldsig#"))) throw new IllegalArgumentException("KeyValue.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");
        String localName = element.getLocalName();
        if (!localName.equals("KeyValue")) throw new IllegalArgumentException("KeyValue.getInstance(Element) - The supplied Element is not a KeyValue.");
        return new KeyValue(element);
    }
}
