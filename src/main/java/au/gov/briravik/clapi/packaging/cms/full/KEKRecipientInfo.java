/*
 * Describes the shape of a CMS recipient entry whose content key is wrapped under a previously
 * shared key-encryption key, so the ASN.1 runtime can decode one into four named components.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;

final class KEKRecipientInfo extends ASN1Sequence 
{
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.KEKRecipientInfo ::= SEQUENCE {
    //   version                   Version,
    //   kekId                     KEKIdentifier,
    //   keyEncryptionAlgorithm    KeyEncryptionAlgorithmIdentifier,
    //   encryptedKey              EncryptedKey }
    //----------------------------------------------------------------
    
    /**
    Constructor for use by ASN.1 runtime.
    */
    public KEKRecipientInfo()
    {
        // Components are added in the order of the definition above, since a SEQUENCE is matched
        // field by field; each string is the name used to fetch that part later.
        addComponent(new Asn1Integer(),                    "version");
        addComponent(new KEKIdentifier(),              "kekId");
        addComponent(new AlgorithmIdentifier(),             "keyEncryptionAlgorithm");
        addComponent(new au.gov.briravik.clapi.asn1.OctetString(),             "encryptedKey");
    }
    
    
} // end of class KEKRecipientInfo
