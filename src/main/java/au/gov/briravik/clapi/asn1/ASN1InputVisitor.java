package au.gov.briravik.clapi.asn1;

/**
 * Marker type for decoding visitors; it adds no methods.
 */
public interface ASN1InputVisitor extends ASN1Visitor
{
    /* Empty - Just an ASN1Visitor */
}
