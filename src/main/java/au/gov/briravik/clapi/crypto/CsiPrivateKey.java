package au.gov.briravik.clapi.crypto;

import java.security.PrivateKey;

/**
 * A handle on the private key of a certificate held by a token (a certificate
 * store or a device). The key material stays on the token: signing and key
 * unwrapping go to the token through the associated certificate.
 */
public class CsiPrivateKey implements PrivateKey
{
	/**
	 * The only state, and never null. Every operation with the key is reached through this
	 * certificate.
	 */
	private final CsiCertificate m_certificate;

	/**
	 * @param certificate the certificate whose private key this is.
	 */
	public CsiPrivateKey(CsiCertificate certificate)
	{
		if (certificate == null)
		{
			throw new IllegalArgumentException("CsiPrivateKey(CsiCertificate) - CsiCertificate is null.");
		}
		m_certificate = certificate;
	}

	/**
	 * @return the certificate whose private key this is.
	 */
	public CsiCertificate getAssociatedCertificate()
	{
		return m_certificate;
	}

	/**
	 * @return the key algorithm of the certificate, "RSA" or "DSA".
	 */
	public String getAlgorithm()
	{
		// Follows the certificate's public key, so the handle always reports the same algorithm as
		// its certificate.
		return m_certificate.getPublicKey().getAlgorithm();
	}

	/**
	 * @return null: the key is not available outside its token.
	 */
	public String getFormat()
	{
		// Null is how a Key says it has no encoding. Callers must check for it before exporting.
		return null;
	}

	/**
	 * @return null: the key is not available outside its token.
	 */
	public byte[] getEncoded()
	{
		return null;
	}
}
