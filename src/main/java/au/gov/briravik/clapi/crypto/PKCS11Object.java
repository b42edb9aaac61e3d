package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.ByteArray;

/*
The PKCS11Object encapsulates a PKCS#11 object residing in secure hardware.
*/

public class PKCS11Object 
{
	/**
	 * These initial values are always overwritten by the only constructor.
	 */
	private int objectId = -1;
	private ByteArray ckaId = null;

    /**
     * Creates a new instance of a PKCS11Object.
     * @param    objectId    reference to the object in secure hardware
     * @param    ckaId        the id of the CKA_ID attribute that is optionally 
     *                       assigned to the object
     */
    public PKCS11Object(int objectId, byte[] ckaId)
    {
        this.objectId = objectId;
        this.ckaId = new ByteArray(ckaId);
    }
        
    /**
     * This method is used to retrieve the PKCS11 object's id.
     * This may be used when locating the correct key.
     * @return    the object id.
     */
    public int getObjectId()
    {
        return objectId;
    }
    
    /**
     * This method is used to retrieve the CKA_ID value of the PKCS11 object.
     * @return    a reference to the object's CKA_ID
     */
    public ByteArray getCKA_ID()
    {
        // Returns the stored ByteArray itself, so the caller shares it with this object.
        return ckaId;
    }

}
