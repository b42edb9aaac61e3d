package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.SetOf;

/**
 * A wrapper for the CMS RecipientInfos ASN.1 type.
 * <br>
 * RecipientInfos is defined as...  <p> <PRE> RecipientInfos ::= SET OF RecipientInfo </PRE>
 *
 */
public class RecipientInfoSet extends SetOf
{
    /**
     * Construct an instance of RecipientInfos.
     */
    public RecipientInfoSet()
    {
        // Elements decode as RecipientInfo, so any alternative is accepted here; getRecipient()
        // rejects all but key transport.
        super(RecipientInfo.class);
    }

    /**
     * Adds a RecipientInfo to the set.
     */
    public void addRecipientInfo(RecipientInfo recipient)
    {
        addComponent((ASN1Interface) recipient);
    }

    /**
     * Returns the number of Recipients.
     */
    public int size()
    {
        return countComponents();
    }
}
