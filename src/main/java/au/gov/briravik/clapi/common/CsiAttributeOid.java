package au.gov.briravik.clapi.common;

public class CsiAttributeOid extends AttributeOid
{
	
    /** 
     * The oid for the CsiSigningInformation structure.
     */
    public static final CsiAttributeOid CSI_SIGNING_INFORMATION = new CsiAttributeOid("1.2.36.824753556.1000.1");
    
	/** 
	 * Construct a new Object Identifier from a String representation.
	 *
	 * @param oid a String representation of the Object Identifier.
	 */
	public CsiAttributeOid(String oid)
	{
		super(oid);
		// The check has to follow super(oid), so an invalid string fails with InvalidOidException
		// only after the Oid part is built.
		if (!isValid(oid))
		{
			throw new InvalidOidException("CsiAttributeOid(String) - The supplied String does not represent a valid CSI Attribute Oid.");
		}
	}
	
	/**
	 * Test to determine if a OID String is a valid CsiAttributeOid.  A valid Csi Attribute Oid
	 * will start with "1.2.36.824753556.1000.".
	 *
	 * @return true if the string represents a valid OID; otherwise, returns false.
	 */
	public static boolean isValid(String oid)
	{
		// The trailing dot is part of the prefix, so the bare arc without a further component is
		// rejected.
		return oid.startsWith("1.2.36.824753556.1000.");
	}
}
