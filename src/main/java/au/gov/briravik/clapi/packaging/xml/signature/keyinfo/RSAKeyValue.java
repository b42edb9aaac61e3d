/*
 * Represents the XML-DSig RSAKeyValue element, written from an RSAPublicKey or wrapped from an
 * existing element. The constructor stores the modulus and public exponent as Modulus and Exponent
 * crypto-binary children. getPublicKey finds them by name, converts them back to BigIntegers and
 * lets an RSA KeyFactory from Providers build the key. getInstance only checks namespace and name,
 * so the children are first read when getPublicKey runs.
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
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RSAKeyValue extends XMLElement implements PublicKeyValue {
    public RSAKeyValue(Document document, RSAPublicKey key) throws XMLSignatureException {
        super(document, "RSAKeyValue", "http://www.w3.org/2000/09/xmldsig#");
        if (null == key) throw new IllegalArgumentException("RSAKeyValue(RSAPublicKey) - The supplied Key is null.");
        addReturn("        ");
        try {
            addChild(XMLUtils.toCryptoBinary(document, "Modulus", "http://www.w3.org/2000/09/xmldsig#", key.getModulus()));
            addReturn("        ");
            addChild(XMLUtils.toCryptoBinary(document, "Exponent", "http://www.w3.org/2000/09/xmldsig#", key.getPublicExponent()));
            // The closing indent is six spaces, the width KeyValue uses for its own children, not
            // the eight used before each child.
            addReturn("      ");
        } catch (XMLException ex) {
            // An XMLException from encoding either number is rethrown as XMLSignatureException.
            throw new XMLSignatureException("RSAKeyValue(Document, RSAPublicKey)", ex);
        }
    }

    private RSAKeyValue(Element e) {
        super(e);
    }

    public PublicKey getPublicKey() throws XMLSignatureException {
        try {
            Element xModulus = findChild("Modulus", "http://www.w3.org/2000/09/xmldsig#");
            Element xExponent = findChild("Exponent", "http://www.w3.org/2000/09/xmldsig#");
            BigInteger modulus = XMLUtils.fromCryptoBinary(xModulus);
            BigInteger exponent = XMLUtils.fromCryptoBinary(xExponent);
            // The spec takes the modulus first and the public exponent second, matching the
            // element order.
            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory kf = Providers.getKeyFactory("RSA");
            return kf.generatePublic(spec);
        } catch (NoSuchAlgorithmException ex) {
            // Missing RSA support, a rejected spec and unreadable element content all become
            // XMLSignatureException.
            throw new XMLSignatureException("RSAKeyValue.getPublicKey()", ex);
        } catch (InvalidKeySpecException ex) {
            throw new XMLSignatureException("RSAKeyValue.getPublicKey()", ex);
        } catch (XMLException ex) {
            throw new XMLSignatureException("RSAKeyValue.getPublicKey()", ex);
        }
    }

    public static RSAKeyValue getInstance(Element e) {
        if (null == e) throw new IllegalArgumentException("RSAKeyValue.getInstance(Element) - The supplied Element is null.");
        // Unlike DSAKeyValue.getInstance, no child is checked here and no checked exception is
        // declared.
        if (!e.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")) throw new IllegalArgumentException("RSAKeyValue.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");
        if (!e.getLocalName().equals("RSAKeyValue")) throw new IllegalArgumentException("RSAKeyValue.getInstance(Element) - The supplied Element is not a RSAKeyValue.");
        return new RSAKeyValue(e);
    }
}
