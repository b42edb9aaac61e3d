package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.certs.IssuerAndSerialNumber;

/**
 * CHOICE of three alternatives, told apart by the issuer-and-serial sequence or the context tags
 * [0] and [1].
 */
final class OriginatorIdentifierOrKey extends Choice 
{
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.OriginatorIdentifierOrKey ::= CHOICE {
    //   issuerAndSerialNumber   IssuerAndSerialNumber,
    //   subjectKeyIdentifier    [0] IMPLICIT SubjectKeyIdentifier,
    //   originatorKey           [1] IMPLICIT OriginatorPublicKey } -- V3 ONLY--
    //----------------------------------------------------------------
    
    /**
    Constructor for use by ASN.1 runtime.
    */
    public OriginatorIdentifierOrKey()
    {
        this.addChoice(new IssuerAndSerialNumber());
        // The [0] subject key identifier is held as a plain octet string.
        this.addChoice(new ASN1Implicit(new au.gov.briravik.clapi.asn1.OctetString(), 0));
        this.addChoice(new ASN1Implicit(new OriginatorPublicKey(), 1));
    }
    
} // end of class OriginatorIdentifierOrKey
