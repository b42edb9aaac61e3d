package au.gov.briravik.hapi;

import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.util.Date;

/**
 * Container holding a returned certificate and plain-text message from the CSI.
 * 
 */
public class MessageInfo
{
	/** The signature validation results are not available. */
	static public final int UNKNOWN_STATE = -1;
	
	 /** The signature is OK. */
	static public final int SIGNATURE_VERIFIES = 0;
	
	/** The certificate in the signature was not valid.*/
	static public final int SIGNING_CERT_INVALID = 1; 
	
	/** There is no way to check the signature since we don't have the certificate
	 * that we need for verification.*/
	static public final int NO_CERT_FOR_SIGNATURE = 2;		
	
	private CsiCertificate m_signingCertificate = null;
	private byte[] m_message = null; 
	private boolean m_isNonRepudiationSigned = false;
	/**
	 * UNKNOWN_STATE is only this field's default. init rejects any value outside
	 * SIGNATURE_VERIFIES..NO_CERT_FOR_SIGNATURE, so -1 cannot be passed in.
	 */
	private int m_signatureValidationResults = UNKNOWN_STATE;	
	private Date m_signingTime;		// The time that the message was signed according to the signer.  Null if unknown.
	
	MessageInfo(byte[] message, CsiCertificate signingCertificate, int signatureValidationResults, 
			    boolean isNonRepudiationSigned, Date signingTime) {
		init(message, signingCertificate, signatureValidationResults, isNonRepudiationSigned, signingTime);
	}
	
	MessageInfo(byte[] message, CsiCertificate signingCertificate, int signatureValidationResults, 
				     boolean isNonRepudiationSigned) {
		// signingTime defaults to null, which getSigningTime reports as unknown.
		init(message, signingCertificate, signatureValidationResults, isNonRepudiationSigned, null);
	}
	
	private void init(byte[] message, CsiCertificate signingCertificate, 
									int signatureValidationResults, boolean isNonRepudiationSigned, 
									Date signingTime) {	
		m_signingCertificate = signingCertificate;
		m_message = message; 
		m_isNonRepudiationSigned = isNonRepudiationSigned;
		m_signatureValidationResults = signatureValidationResults; 
		m_signingTime = signingTime;
		
		// Fields are assigned before the range check, but a failure throws out of the constructor.
		if ((m_signatureValidationResults < SIGNATURE_VERIFIES) || (m_signatureValidationResults > NO_CERT_FOR_SIGNATURE)) 
			throw new IllegalArgumentException("Illegal signatureValidationResults (" +
																				m_signatureValidationResults + ") in MessageInfo.");
	}

	/**
	 * Get the ABN (Australian Business Number) from the certificate in the
	 * returned MessageInfo object.
	 *
	 * @return string contain ABN from certificate, or null if none
	 */
	public String getAbn() {
		// No certificate means no ABN; null is returned rather than thrown.
		if (m_signingCertificate == null)
			return null;
		return m_signingCertificate.getAbn();
	}
	
	/**
	 * Get a signing certificate returned by the CSI.  May return null if no
	 * certificate is available.
	 * 
	 * @return CsiCertificate  the certificate object with the signing certificate,
	 *                                     or null, if there is none.
	 */
	public CsiCertificate getCertificate() {
		return m_signingCertificate;
	}

	/**
	 * Get the message data.  It returns a copy of the data to ensure that this
	 * object is immutable.
	 * 
	 * @return byte[]  the data in the message that was to be signed
	 */
	public byte[] getMessage()  {
		// A null or zero-length message counts as unavailable and throws, so callers never receive
		// an empty array.
		if ((m_message == null) || (m_message.length < 1)) {
			throw new IllegalStateException("Message data not available from MessageInfo.");
		}
		  
	    byte[] theBytes = new byte[m_message.length];	    
	    // Each call returns a new copy, so changes to the returned array do not reach this object.
	    System.arraycopy(m_message, 0, theBytes, 0, theBytes.length);	// copy so that MessageInfo is read only.
	    
	    return theBytes;
	}
	
	/**
	 * Return whether or not the signature was a non-repudiation signature.
	 * 
	 * @return  true if the signature was created with a non-repudiation signature, otherwise false.
	 */
	public boolean isNonRepudiationSigned() {
		return m_isNonRepudiationSigned;
	}
	
	/**
	 * Returns if the signature was successfully validated.  DO NOT USE
	 * this function if you want any detailed information about the status of the
	 * signature verification - use getSignatureValidationResults() instead!
	 * 
	 * @return  boolean true if the signature was successfully validated and false otherwise
	 */
	public boolean isSignatureValid() {
		return (m_signatureValidationResults == MessageInfo.SIGNATURE_VERIFIES);
	}
	
	/**
	 * Gets the status of the signature verification.
	 * 
	 * @return  int   the status of the signature verification: three possible states.
	 */
	public int getSignatureValidationResults() {
		if (m_signatureValidationResults == MessageInfo.UNKNOWN_STATE) {
			throw new IllegalStateException("Signature validation results not available from MessageInfo.");
		}
		return m_signatureValidationResults;
	}
	
	/**
	 * Gets signing time asserted by the signer (i.e. not authenticated).
	 * 
	 * @return  Date  the signing time asserted by the signer or null if not available.
	 */
	public Date getSigningTime() {
		return m_signingTime;
	}
}
