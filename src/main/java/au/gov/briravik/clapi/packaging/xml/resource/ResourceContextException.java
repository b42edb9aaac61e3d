/*
 * Reports resource-context failures as an XMLException, folding any cause's text into the message
 * string.
 */
package au.gov.briravik.clapi.packaging.xml.resource;

import au.gov.briravik.clapi.packaging.xml.XMLException;

public class ResourceContextException extends XMLException {

    public ResourceContextException(String s) {
        super(s);
    }

    public ResourceContextException(String s, Throwable t) {
        // A null message or cause is written as empty text, so both null gives just " - ".
        super((s == null ? "" : s) + " - " + (t == null ? "" : t.toString()));
    }
}
