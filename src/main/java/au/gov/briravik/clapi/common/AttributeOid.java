package au.gov.briravik.clapi.common;

/**
 * Oid subtype used as the key when registering Attribute value types.
 */
public class AttributeOid extends Oid
{
	/** 
	 * Construct an AttributeOid from the supplied string.
	 *
	 * @param oid a String representation of the oid
	 */
	public AttributeOid(String oid)
	{
		super(oid);
	}
}
