package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.common.Attributes;

import java.security.spec.AlgorithmParameterSpec;

/** wrap up a collection of class Attributes in an AlgorithmParameterSpec*/
public final class AttributesParameterSpec implements AlgorithmParameterSpec
{
    /** attributes.. */
    public Attributes attributes = null;
    
    /** constructor*/
    public AttributesParameterSpec(Attributes attribs)
    {
        super();
        // Keeps the caller's reference as given; a null collection is accepted and stored.
        this.attributes = attribs;
    }
    
   
}
