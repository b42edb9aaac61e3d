/*
 * Describes a CMS key-agreement recipient entry for the ASN.1 runtime as five components, with the
 * originator identity and the optional keying material carried under explicit context tags 0 and
 * 1.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;

final class KeyAgreeRecipientInfo extends ASN1Sequence 
{
    
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.KeyAgreeRecipientInfo ::= SEQUENCE {
    //   version                     Version,  -- always set to 3
    //   originatorIdOrKey           [0] EXPLICIT OriginatorIdentifierOrKey,
    //   userKeyingMaterial          [1] EXPLICIT OCTET STRING OPTIONAL,
    //   keyEncryptionAlgorithm      KeyEncryptionAlgorithmIdentifier,
    //   recipientEncryptedKeys      RecipientEncryptedKeys}
    //----------------------------------------------------------------

    /**
    Constructor for use by ASN.1 runtime.
    */
    public KeyAgreeRecipientInfo()
    {
        addComponent(new Asn1Integer(),                                                   "version");
        // The explicit tag wraps the whole originator CHOICE, so the decoder reads tag 0 first and
        // then whichever originator alternative follows inside it.
        addComponent(new ASN1Explicit(new OriginatorIdentifierOrKey(), 0),                "originatorIdOrKey");
        // Optional lets a decode proceed when tag 1 is absent; the next component then begins with
        // the key encryption algorithm.
        addComponent(new Optional(new ASN1Explicit(new au.gov.briravik.clapi.asn1.OctetString(), 1)), "userKeyingMaterial");
        addComponent(new AlgorithmIdentifier(),                                           "keyEncryptionAlgorithm");
        addComponent(new RecipientEncryptedKeys(),                                        "recipientEncryptedKeys");
    }

    
    
} // end of class KeyAgreeRecipientInfo
