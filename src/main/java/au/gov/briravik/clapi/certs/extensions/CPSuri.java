package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.IA5String;

/**
 * Represents a CPS URI qualifier that can appear in an X509 certificate
 * policy qualifiers extension.
 */
public final class CPSuri extends IA5String implements Qualifier {

    /**
     * Constructs a CPSuri qualifier object.
     */
    public CPSuri() {}

    /**
     * Returns a pointer to the CPS or URI.
     */
    public String getURI() {
        // The value is returned as decoded. No URI syntax check is made here.
        return this.value;
    }

}
