package au.gov.briravik.clapi.asn1;

/**
 * A visitor that only looks at the objects, such as the visitors that work out
 * the length of an encoding.
 */
public interface ASN1ExtendedVisitor extends ASN1Visitor
{
    /* Empty - Just an ASN1Visitor */
}
