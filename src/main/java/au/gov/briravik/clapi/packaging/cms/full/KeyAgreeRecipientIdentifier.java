package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.certs.IssuerAndSerialNumber;

/**
 * CHOICE told apart by tag: an issuer and serial number, or the [0] implicitly tagged identifier.
 */
final class KeyAgreeRecipientIdentifier extends Choice 
{
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.KeyAgreeRecipientIdentifier ::= CHOICE {
    //   issuerAndSerialNumber       IssuerAndSerialNumber,
    //   recipientKeyIdentifier      [0] IMPLICIT RecipientKeyIdentifier }
    //----------------------------------------------------------------
    
    /**
    Constructor for use by ASN.1 runtime.
    */
    public KeyAgreeRecipientIdentifier()
    {
        addChoice(new IssuerAndSerialNumber());
        addChoice(new ASN1Implicit(new KEKIdentifier(), 0));
    }
    
} // end of class KeyAgreeRecipientIdentifier
