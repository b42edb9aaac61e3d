/*
 * Describes a CMS password recipient entry for decoding: a version, an optional key-derivation
 * algorithm under implicit tag 0, the key-encryption algorithm and the encrypted key.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;

public class PasswordRecipientInfo extends ASN1Sequence 
{



    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.PasswordRecipientInfo ::= SEQUENCE {
    //   version                   Version,   -- always set to 0
    //   keyDerivationAlgorithm    [0] KeyDerivationAlgorithmIdentifier
    //                             OPTIONAL,
    //   keyEncryptionAlgorithm    KeyEncryptionAlgorithmIdentifier,
    //   encryptedKey              EncryptedKey }
    //----------------------------------------------------------------   
     
    /**
    Constructor for use by ASN.1 runtime.
    */
    public PasswordRecipientInfo()
    {
        addComponent(new Asn1Integer(),                    "version");
        // Components are registered under the short names keyDerAlg, keyEncAlg and encKey rather
        // than the field names above, so any lookup must use these. Because the derivation
        // algorithm is optional, a missing tag 0 lets decoding move straight to the key encryption
        // algorithm.
        addComponent(new Optional(new ASN1Implicit(new AlgorithmIdentifier(), 0)),    "keyDerAlg");
        addComponent(new AlgorithmIdentifier(),             "keyEncAlg");
        addComponent(new au.gov.briravik.clapi.asn1.OctetString(),             "encKey");
    }


}
