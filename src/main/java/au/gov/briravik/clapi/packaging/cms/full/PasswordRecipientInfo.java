package au.gov.briravik.clapi.packaging.cms.full;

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
        addNamedComponent(new Asn1Integer(),                    "version");
        addNamedComponent(new Optional(new ASN1Implicit(new AlgorithmIdentifier(), 0)),    "keyDerAlg");
        addNamedComponent(new AlgorithmIdentifier(),             "keyEncAlg");
        addNamedComponent(new au.gov.briravik.clapi.asn1.OctetString(),             "encKey");
    }


}
