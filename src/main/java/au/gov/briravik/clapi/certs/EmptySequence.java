package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1Sequence;

/**
 * Wrapper class for the ASN1Sequence: EmptySequence ::= SEQUENCE { }
 */
public final class EmptySequence extends ASN1Sequence {
}
