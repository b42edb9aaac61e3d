/*
 * Models a postal address as an ASN.1 sequence of DirectoryString elements.
 */
package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.SequenceOf;

public final class PostalAddress extends SequenceOf {

    public PostalAddress() {
        super(DirectoryString.class);
    }

}
