package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;

/**
 * Thrown when a call to a PKCS#11 module fails.
 */
public final class PKCS11Exception extends TokenStoreException
{
	private Throwable cause = null;
	/**
	 * Creates a new instance of the class.
	 */
	public PKCS11Exception() 
	{
		super();
	}

	/**
	 * Creates a new instance of the class with the specified message.
	 * @param message	a description of the error cause or remedial action
	 */
	public PKCS11Exception(String message) 
	{
		super(message);
	}

	/**
	 * Creates a new instance of the class with the specified message and cause.
	 * @param message	a description of the error cause or remedial action
	 * @param cause		the Throwable that caused this Throwable to get thrown
	 */
	public PKCS11Exception(String message, Throwable cause)
	{
		// Without an explicit domain, the error is attributed to the GENERAL category.
		super(CsiLogCategory.GENERAL, message, cause);
	}

    /**
     * Lets the caller choose the log category instead of GENERAL.
     */
    public PKCS11Exception(CsiLogCategory domain, String message, Throwable cause)
	{
		super(domain, message, cause);
	}
    
    public Throwable getCause ()
    {
    	return super.getCause();
    }	
}
