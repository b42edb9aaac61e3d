/*
 * Represents the XML-DSig DSAKeyValue element, either written from a DSAPublicKey or wrapped from
 * an existing element. The writing constructor emits P, Q, G and Y as crypto-binary children built
 * by XMLUtils.toCryptoBinary. getPublicKey finds those children by name, turns them back into
 * BigIntegers and has a DSA KeyFactory from Providers rebuild the key. getInstance only checks
 * structure, so the numeric values are first examined when getPublicKey runs.
 */
package au.gov.briravik.clapi.packaging.xml.signature.keyinfo;

import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.XMLException;
import au.gov.briravik.clapi.packaging.xml.XMLUtils;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignatureException;
import au.gov.briravik.common.utils.Providers;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DSAKeyValue extends XMLElement implements PublicKeyValue {
    public DSAKeyValue(Document document, DSAPublicKey key) throws XMLSignatureException {
        super(document, "DSAKeyValue", "http://www.w3.org/2000/09/xmldsig#");
        if (null == key) throw new IllegalArgumentException("DSAKeyValue(DSAPublicKey) - The supplied DSAPublicKey is null.");
        // addReturn is called with an indent string before the first child and after each one,
        // placing formatting between elements; getPublicKey finds children by name, so this
        // whitespace does not affect reading.
        addReturn("        ");
        try {
            // add P, Q, G, Y
            addChild(XMLUtils.toCryptoBinary(document, "P", "http://www.w3.org/2000/09/xmldsig#", key.getParams().getP()));
            addReturn("        ");
            addChild(XMLUtils.toCryptoBinary(document, "Q", "http://www.w3.org/2000/09/xmldsig#", key.getParams().getQ()));
            addReturn("        ");
            addChild(XMLUtils.toCryptoBinary(document, "G", "http://www.w3.org/2000/09/xmldsig#", key.getParams().getG()));
            addReturn("        ");
            addChild(XMLUtils.toCryptoBinary(document, "Y", "http://www.w3.org/2000/09/xmldsig#", key.getY()));
            addReturn("        ");
        } catch (XMLException ex) {
            // Any XMLException from encoding a parameter is rethrown as XMLSignatureException, so
            // the constructor exposes one checked exception type.
            throw new XMLSignatureException("DSAKeyValue(Document, DSAPublicKey)", ex);
        }
    }

    private DSAKeyValue(Element e) {
        super(e);
    }

    /**
     * Children are looked up by local name, so their order inside the element does not matter.
     */
    public PublicKey getPublicKey() throws XMLSignatureException {
        try {
            Element xY = findChild("Y", "http://www.w3.org/2000/09/xmldsig#");
            Element xP = findChild("P", "http://www.w3.org/2000/09/xmldsig#");
            Element xQ = findChild("Q", "http://www.w3.org/2000/09/xmldsig#");
            Element xG = findChild("G", "http://www.w3.org/2000/09/xmldsig#");
            BigInteger y = XMLUtils.fromCryptoBinary(xY);
            BigInteger p = XMLUtils.fromCryptoBinary(xP);
            BigInteger q = XMLUtils.fromCryptoBinary(xQ);
            BigInteger g = XMLUtils.fromCryptoBinary(xG);
            // DSAPublicKeySpec takes y first and then p, q, g, unlike the P, Q, G, Y order of the
            // elements.
            DSAPublicKeySpec dsaPublicKeySpec = new DSAPublicKeySpec(y, p, q, g);
            KeyFactory keyFactory = Providers.getKeyFactory("DSA");
            return keyFactory.generatePublic(dsaPublicKeySpec);
        } catch (NoSuchAlgorithmException ex) {
            // Missing DSA support, a rejected key spec and unreadable element content each surface
            // as XMLSignatureException.
            throw new XMLSignatureException("DSAKeyValue.getPublicKey()", ex);
        } catch (InvalidKeySpecException ex) {
            throw new XMLSignatureException("DSAKeyValue.getPublicKey()", ex);
        } catch (XMLException ex) {
            throw new XMLSignatureException("DSAKeyValue.getPublicKey()", ex);
        }
    }

    public static DSAKeyValue getInstance(Element e) throws XMLSignatureException {
        if (null == e) throw new IllegalArgumentException("DSAKeyValue.getInstance(Element) - The supplied Element is null.");
        if (!e.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")) throw new IllegalArgumentException("DSAKeyValue.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");
        if (!e.getLocalName().equals("DSAKeyValue")) throw new IllegalArgumentException("DSAKeyValue.getInstance(Element) - The supplied Element is not a DSAKeyValue.");
        Element p = findChild(e, "P", "http://www.w3.org/2000/09/xmldsig#");
        Element q = findChild(e, "Q", "http://www.w3.org/2000/09/xmldsig#");
        Element y = findChild(e, "Y", "http://www.w3.org/2000/09/xmldsig#");
        // P and Q must come as a pair, both present or both absent; a lone P or a lone Q is
        // rejected.
        if (((p == null) && (q != null)) || ((p != null) && (q == null))) throw new XMLSignatureException("DSAKeyValue.getInstance(Element) - (P == null && Q != null) || (P != null && Q == null)");
        // Y is the only mandatory component; G is not checked here.
        if (y == null) throw new XMLSignatureException("DSAKeyValue.getInstance(Element) - Y must be present !");
        return new DSAKeyValue(e);
    }
}
