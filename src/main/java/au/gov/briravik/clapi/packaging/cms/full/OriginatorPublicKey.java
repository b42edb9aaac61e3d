package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;

/**
 * Algorithm identifier plus bit-string public key, used as the [1] alternative of
 * OriginatorIdentifierOrKey.
 */
final class OriginatorPublicKey extends ASN1Sequence 
{
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.OriginatorPublicKey ::= SEQUENCE {
    //   algorithm               AlgorithmIdentifier,
    //   publicKey               BIT STRING }
    //----------------------------------------------------------------
    
    /**
    Constructor for use by ASN.1 runtime.
    */
    public OriginatorPublicKey()
    {
        addComponent(new AlgorithmIdentifier(),                 "algorithm");
        addComponent(new au.gov.briravik.clapi.asn1.ASN1BitString(),           "publicKey");
    }
    
    
} // end of class OriginatorPublicKey
