/*
 * Constructed-of list carrying the SEQUENCE tag, with an optional component class.
 */
package au.gov.briravik.clapi.asn1;

/**
 * ASN1SequenceOf
 */
public class SequenceOf extends ConstructedOf {

    public SequenceOf(Class clazz)
    {
        super(Asn1Tag.SEQUENCE, clazz);
    }
}
