package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.GeneralizedTime;

/**
 * Key-encryption-key identifier; the date and other attribute may each be missing when decoding.
 */
final class KEKIdentifier extends ASN1Sequence 
{
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.KEKIdentifier ::= SEQUENCE {
    //   keyIdentifier                OCTET STRING,
    //   date                         GeneralizedTime OPTIONAL,
    //   other                        OtherKeyAttribute OPTIONAL }
    //----------------------------------------------------------------
    
    /**
    Constructor for use by ASN.1 runtime.
    */
    public KEKIdentifier()
    {
        // Lookups by name must use these component names, which are not the field names in the
        // definition above.
        addComponent(new au.gov.briravik.clapi.asn1.OctetString(),                 "subjectKeyIdentifier");
        addComponent(new Optional(new GeneralizedTime()),  "date");
        addComponent(new Optional(new OtherKeyAttribute()),"otherKeyAttribute");
    }
    
} // end of class KEKIdentifier
