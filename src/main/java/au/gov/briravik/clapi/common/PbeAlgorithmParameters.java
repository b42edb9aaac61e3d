/*
 * Models an ASN.1 choice whose two alternatives, registered in the constructor, are a Null or a
 * PbeParameters value.
 */
package au.gov.briravik.clapi.common;

import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.crypto.PbeParameters;

public class PbeAlgorithmParameters extends Choice {

    public PbeAlgorithmParameters() {
        addChoice(new Null());
        addChoice(new PbeParameters());
    }
}
