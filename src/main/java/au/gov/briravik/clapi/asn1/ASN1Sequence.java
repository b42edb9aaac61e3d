package au.gov.briravik.clapi.asn1;

/**
 * Fixes the tag to the universal SEQUENCE tag and adds nothing else.
 */
public class ASN1Sequence extends ASN1Constructed
{
    /**
     * Constructs an instance of <code>ASN1Sequence</code> with the SEQUENCE tag.
     */
    public ASN1Sequence()
    {
    	super(Asn1Tag.SEQUENCE);
    }
}
