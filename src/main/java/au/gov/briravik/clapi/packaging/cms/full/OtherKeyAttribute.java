package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.Optional;

final class OtherKeyAttribute extends ASN1Sequence 
{
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.OtherKeyAttribute ::= SEQUENCE {
    //  keyAttributeId  OBJECT IDENTIFIER,
    //  keyAttribute    ANY DEFINED BY keyAttrId OPTIONAL }
    //----------------------------------------------------------------
    
    
    /**
    Provides the key attribute mappings.
    */
    private final static ASN1AnyDefinedByMapping keyAttributeMapping;
    /**
     * Created empty and shared by every instance; no key attribute OIDs are registered here.
     */
    static
    {
        keyAttributeMapping = new ASN1AnyDefinedByMapping();
    }
    
    /**
    Constructor for use by ASN.1 runtime.
    */
    public OtherKeyAttribute()
    {
        addComponent(new ASN1ObjectIdentifier(), "keyAttributeId");
        // Decoded through keyAttributeId, which must come first; the whole value may be absent.
        addComponent(new Optional(new ASN1AnyDefinedBy(this, "keyAttributeId", keyAttributeMapping)), "keyAttribute");
    }
    
} // end of class OtherKeyAttribute
