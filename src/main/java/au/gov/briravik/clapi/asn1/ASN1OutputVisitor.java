package au.gov.briravik.clapi.asn1;

/**
 * Marker type for encoding visitors; it adds no methods.
 */
public interface ASN1OutputVisitor extends ASN1Visitor
{
    /* Empty - Just an ASN1Visitor */
}
