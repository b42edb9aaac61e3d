package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.SequenceOf;

final class RecipientEncryptedKeys extends SequenceOf 
{
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.RecipientEncryptedKeys ::= SEQUENCE OF RecipientEncryptedKey
    //----------------------------------------------------------------
    
    
    /**
    Constructor used by asn.1 runtime.
    */
    public RecipientEncryptedKeys()
    {
        // Element type handed to SequenceOf so each decoded entry becomes a RecipientEncryptedKey.
        super(RecipientEncryptedKey.class);
    }


} // end of class RecipientEncryptedKeys
