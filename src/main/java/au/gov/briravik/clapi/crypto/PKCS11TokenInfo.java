/*
 * Immutable snapshot of a token's descriptive text and capability flags, filled in once by the
 * constructor with "?" standing in for any null text. toString renders one CRLF-terminated line
 * per field, and getPkcs11Identifier builds a colon-separated key from a library path plus the
 * manufacturer and model.
 */
package au.gov.briravik.clapi.crypto;

/*
PKCS11TokenInfo encapsulates information that is deemed to be useful about a token.
*/
public final class PKCS11TokenInfo
{
    private String label;
    private String manufacturerID;
    private String model;
    private String serialNumber;
    private int sessionCount;
    private boolean randomNumberGenerator;
    private boolean loginRequired;

    // Constructor
    public PKCS11TokenInfo(String label, String manufacturerID, String model, String serialNumber,
						   int sessionCount, boolean randomNumberGenerator, boolean loginRequired)
    {
        super();
        if (label == null)
        {
			// "?" replaces null here and for the other text fields, so the getters, toString and
			// stripDelimiters never see null.
			this.label = "?";
        }
		else
		{
		    this.label = label;
		}
		
		if (manufacturerID == null)
		{
			this.manufacturerID = "?";
		}
		else
		{
			this.manufacturerID = manufacturerID;
		}
		
		if (model == null)
		{
			this.model = "?";
		}
		else
		{
			this.model = model;
		}

		if (serialNumber == null)
		{
			this.serialNumber = "?";
		}
		else
		{
			this.serialNumber = serialNumber;
		}
		
		// The count is stored as given, with no range check.
		this.sessionCount = sessionCount;
		this.randomNumberGenerator = randomNumberGenerator;
		this.loginRequired = loginRequired;
    }

    // Properties

    public String getLabel()
    {
        return label;
    }
    
    public String getManufacturerID()
    {
        return manufacturerID;
    }

    public String getModel()
    {
        return model;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }
    
    public int getSessionCount()
    {
        return sessionCount;
    }
    
    public boolean hasRandomNumberGenerator()
    {
        return randomNumberGenerator;
    }

    public boolean userLoginRequired()
    {
        return loginRequired;
    }

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Label = \'");
		sb.append(label);
		sb.append("\'\r\n");
		sb.append("ManufactuerID = \'");
		sb.append(manufacturerID);
		sb.append("\'\r\n");
		sb.append("Model = \'");
		sb.append(model);
		sb.append("\'\r\n");
		sb.append("SerialNumber = \'");
		sb.append(serialNumber);
		sb.append("\'\r\n");
		sb.append("SessionCount = ");
		sb.append(sessionCount);
		sb.append("\r\n");
		sb.append("RandomNumberGenerator = ");
		sb.append(randomNumberGenerator ? "True" : "False");
		sb.append("\r\n");
		sb.append("User Login Required = ");
		sb.append(loginRequired ? "True" : "False");
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Builds "library:manufacturer:model"; the library path is copied unchanged, while
	 * manufacturer and model are cleaned so they cannot add extra separators, e.g. library
	 * "lib.so", manufacturer " M:1", model "m,2" gives "lib.so:M 1:m 2".
	 */
	public String getPkcs11Identifier(String library)
	{
	    if (library == null)
	    {
		// A null library is rejected rather than putting the text "null" at the front of the
		// identifier.
		throw new IllegalArgumentException("PKCS11TokenInfo.getPkcs11Identifier(String) - The supplied String is null.");
	    }
	    StringBuffer result = new StringBuffer(library);
	    result.append(":");
	    result.append(stripDelimiters(getManufacturerID()));
	    result.append(":");
	    result.append(stripDelimiters(getModel()));
	    return result.toString();
	}

	/**
	* Method to remove comma ',' and colon ':' delimiters from a string.
	* @param str the String to have the delimiters removed
	* @return the converted string.
	*/
	private String stripDelimiters(String str)
	{
	    // Replacement happens before trim, so a delimiter at either end becomes a space that trim
	    // removes, e.g. "M," becomes "M".
	    return str.replace(',', ' ').replace(':', ' ').trim();
	}
	
}
