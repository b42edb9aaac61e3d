/*
 * Lets RSA and DSA key value elements both hand back a java.security.PublicKey.
 */
package au.gov.briravik.clapi.packaging.xml.signature.keyinfo;

import au.gov.briravik.clapi.packaging.xml.signature.XMLSignatureException;

import java.security.PublicKey;

public interface PublicKeyValue {
    public PublicKey getPublicKey() throws XMLSignatureException;
}
