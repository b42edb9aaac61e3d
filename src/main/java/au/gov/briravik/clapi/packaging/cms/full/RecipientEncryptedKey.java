package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.ASN1Sequence;

/**
 * One entry of a key agreement: the recipient it is for and the key wrapped for them.
 */
public final class RecipientEncryptedKey extends ASN1Sequence 
{
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.RecipientEncryptedKey ::= SEQUENCE {
    //   recipientId             KeyAgreeRecipientIdentifier,
    //   encryptedKey            EncryptedKey }
    //----------------------------------------------------------------

    /**
    Constructor for use by ASN.1 runtime.
    */
    public RecipientEncryptedKey()
    {
        this.addComponent(new KeyAgreeRecipientIdentifier(),         "recipientId");
        this.addComponent(new au.gov.briravik.clapi.asn1.OctetString(),             "encryptedKey");
    }

} // end of class RecipientEncryptedKey
