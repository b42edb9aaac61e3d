package au.gov.briravik.clapi.crypto.mac;

import au.gov.briravik.common.utils.Providers;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;

/**
 * A message authentication code of the CSI provider, such as "HMACwithSHA-1".
 */
public class Mac
{
	private final javax.crypto.Mac m_mac;

	/**
	 * @param algorithm the MAC algorithm name.
	 * @throws GeneralSecurityException if the CSI provider has no such MAC.
	 */
	public Mac(String algorithm) throws GeneralSecurityException
	{
		// Always taken from the CSI provider; an unknown name throws NoSuchAlgorithmException.
		m_mac = javax.crypto.Mac.getInstance(algorithm, Providers.getCsiProvider());
	}

	public void init(Key key) throws InvalidKeyException
	{
		m_mac.init(key);
	}

	public void update(byte[] data)
	{
		m_mac.update(data);
	}

	public byte[] doFinal()
	{
		// As with javax.crypto.Mac, doFinal resets the MAC so the same key can be reused.
		return m_mac.doFinal();
	}
}
