package au.gov.briravik.hapi;

/**
 * Error codes reported by the HAPI exceptions.  Each code has an integer
 * value and a description.
 *
 */
public class ErrorCode
{
	// Initialise these in the order that the integer values go.  So, it is
	// UNDEFINED, USER_CANCELS_IN_HAPI, etc.
	public static final ErrorCode UNDEFINED = 
			new ErrorCode(-1, "Undefined error"); // Set m_errorCode to this until it is set to other values.
	public static final ErrorCode USER_CANCELS_IN_HAPI =
			new ErrorCode(1, "User cancelled in HAPI");
	public static final ErrorCode USER_CANCELS_DURING_OPERATION =
			new ErrorCode(2, "User cancelled during an operation");
	public static final ErrorCode USER_HAS_NO_VALID_SIGNING_CERTS = 
			new ErrorCode(3, "User has no valid signing certificates");
	public static final ErrorCode CLAPI_USER_CANCELLED_SIGNATURE_EXCEPTION = 
			new ErrorCode(4, "User cancelled causing a CLAPI signature exception");
	public static final ErrorCode CLAPI_USER_CANCELLED_IO_EXCEPTION = 
			new ErrorCode(5, "User cancelled causing a CLAPI IO exception");

	/**
	 * Values are grouped by tens: 1 to 5 for cancellations, the 10s for encryption certificates,
	 * 20 for format, the 30s for decryption and CLAPI failures, and 40 for coding.
	 */
	public static final ErrorCode ENCRYPTION_CERT_NOT_VALID =
			new ErrorCode(10, "Encryption certificate is not valid");
    public static final ErrorCode ENCRYPTION_CERT_NOT_APPROPRIATE =
            new ErrorCode(11, "Encryption certificate is not appropriate");

	public static final ErrorCode CLAPI_BAD_MESSAGE_FORMAT_EXCEPTION =
            new ErrorCode(20, "Bad message format");

	public static final ErrorCode USER_HAS_NO_DECRYPTION_KEYS =
			new ErrorCode(30, "User has no decryption keys");
	public static final ErrorCode CLAPI_CERT_STORE_EXCEPTION = 
			new ErrorCode(31, "Certificate store exception in CLAPI");
	public static final ErrorCode CLAPI_IO_EXCEPTION =
			new ErrorCode(32, "IO Exception in CLAPI");
	public static final ErrorCode CLAPI_RUNTIME_EXCEPTION =
			new ErrorCode(33, "Runtime exception in CLAPI");
	public static final ErrorCode ILLEGAL_ARGUEMENT_EXCEPTION =
            new ErrorCode(34, "Illegal argument exception");
    public static final ErrorCode UNSUPPORTED_CODING_EXCEPTION =
            new ErrorCode(40, "Unsupported coding exception");
   
	/**
	 * The constructor is private, so the constants declared here are the only instances and can be
	 * compared with ==. These field defaults are always overwritten by the constructor.
	 */
	private int m_errorCode = -1;
	private String m_description = "<undefined>";

	/**
	 * Constructor 
	 * 
	 * @param errorCode The integer error number.
	 * @param description The description of the error.
	 */
	private ErrorCode(int errorCode, String description)
	{
		m_errorCode = errorCode;
		m_description = description;
	}

	public int getErrorCode()
	{		
		return m_errorCode;
	}

	public String getDescription()
	{
		return m_description;
	}
}
