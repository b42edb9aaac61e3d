/*
 * Signals canonicalization failures as an XMLSignatureException.
 */
package au.gov.briravik.clapi.packaging.xml.signature.c14n;

import au.gov.briravik.clapi.packaging.xml.signature.XMLSignatureException;

public final class CanonicalizationException extends XMLSignatureException {


    public CanonicalizationException(String s) {
        super(s);
    }

    public CanonicalizationException(String s, Throwable cause) {
        // The cause is folded into the message text as "message - cause" rather than kept as a
        // cause; a null message or cause becomes empty, so both null gives " - ".
        super(new StringBuffer().append(((s != null)?s:"")).append(" - ").append(((cause != null)?cause.toString():"")).toString());
    }
}
