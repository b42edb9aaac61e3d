package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;

/**
This Sequence pairs an OID with a value defined by that OID, using the
ASN1AnyDefinedBy mapping facility.
*/

public class OidMapping2 extends ASN1Sequence 
{
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.OidMapping2 ::= SEQUENCE
    //
    //{
    //  attrType  OBJECT IDENTIFIER,
    //  attrValues ANY DEFINED BY attrType
    //}
    //----------------------------------------------------------------         
      
    /**
    Provides oid to primitive mappings.
    */
    private final static ASN1AnyDefinedByMapping oidMapping;
    /**
     * Created empty and shared by every instance; this class registers no OIDs in it.
     */
    static
    {
        oidMapping = new ASN1AnyDefinedByMapping();
    }

    /**
    Constructor for use by ASN.1 runtime.
    */
    public OidMapping2()
    {
        addComponent(new ASN1ObjectIdentifier(),            "oid");
        // The value is resolved through the "oid" component of this sequence, so that component is
        // added first.
        addComponent(new ASN1AnyDefinedBy(this, "oid", oidMapping), "mapping");
    }
    
    
}
