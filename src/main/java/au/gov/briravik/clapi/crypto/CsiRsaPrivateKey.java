package au.gov.briravik.clapi.crypto;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * Holds the RSA private key numbers as given and does not check them. Keys from the three-argument
 * constructor leave p, q, the CRT exponents and the coefficient null, and isCrtPrivateKey() then
 * returns false.
 */
public class CsiRsaPrivateKey implements RSAPrivateKey
{
	private BigInteger modulus;
	private BigInteger publicExp;
	private BigInteger privateExp;
	private BigInteger p;
	private BigInteger q;
	private BigInteger expP;
	private BigInteger expQ;
	private BigInteger coefficient;
	private boolean m_isCrtPrivateKey;
	
	/**
	 * Constructs a CSI key for initialising the CSI Signature.
	 * Use this constructor to create a CRT key.
	 */
	public CsiRsaPrivateKey(BigInteger modulus,
			 				BigInteger publicExp,
			 				BigInteger privateExp,
			 				BigInteger p,
			 				BigInteger q,
			 				BigInteger expP,
			 				BigInteger expQ,
			 				BigInteger coefficient)
	{
		this.modulus = modulus;
		this.publicExp = publicExp;
		this.privateExp = privateExp;
		this.p = p;
		this.q = q;
		this.expP = expP;
		this.expQ = expQ;
		this.coefficient = coefficient;
		
		m_isCrtPrivateKey = true;
	}
	
	/**
	 * Constructs a CSI key for initialising the CSI Signature.
	 * Use this constructor to create a non-CRT key.
	 */
	public CsiRsaPrivateKey(BigInteger modulus,
							BigInteger publicExp,
							BigInteger privateExp)
	{
		this.modulus = modulus;
		this.privateExp = privateExp;
		this.publicExp = publicExp;
		
		m_isCrtPrivateKey = false;
	}
	
	/**
	 * Creates a CsiRsaPrivateKey from a Pkcs1EncodedRsaPrivateKey.
	 * This is always created as a CRT private key.
	 * @param key the Pkcs #1 ASN.1 encoded private key.
	 */
	public CsiRsaPrivateKey(Pkcs1EncodedRsaPrivateKey key)
	{
		// A null key is rejected here rather than failing later in the first getter.
		if (key != null)
		{
			modulus = key.getModulus();
			privateExp = key.getPrivateExponent();
			publicExp = key.getPublicExponent();
			p = key.getPrime1();
			q = key.getPrime2();
			expP = key.getExponent1();
			expQ = key.getExponent2();
			coefficient = key.getCoefficient();
			
			m_isCrtPrivateKey = true;
		}
		else
		{
			throw new IllegalArgumentException("CsiRsaPrivateKey(Pkcs1EncodedRsaPrivateKey) - Pkcs1EncodedRsaPrivateKey is null.");
		}
	}
	
	public BigInteger getPublicExponent() 
	{
		return publicExp;
	}
	
	public BigInteger getPrivateExponent() 
	{
		return privateExp;
	}
	
	public String getAlgorithm() 
	{
		return "RSA";
	}
	
	public String getFormat() 
	{
		return "PKCS#8";
	}
	
	public boolean isCrtPrivateKey()
	{
		return m_isCrtPrivateKey;
	}
	
	/**
	 * Builds the PKCS#8 encoding that getFormat names, on every call. Any failure is swallowed and
	 * gives null, so callers must check for null.
	 */
	public byte[] getEncoded() 
	{
		try
		{
			return new Pkcs8EncodedPrivateKey(this, null).encode().getBytes();
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public BigInteger getModulus()
	{
		return modulus;
	}
	
	/**
	 * Returns the same field as getPublicExponent(); getPrivateExp() likewise matches
	 * getPrivateExponent().
	 */
	public BigInteger getPublicExp()
	{
		return publicExp;
	}
	
	public BigInteger getPrivateExp()
	{
		return privateExp;
	}
	
	public BigInteger getP()
	{
		return p;
	}
	
	public BigInteger getQ()
	{
		return q;
	}
	
	public BigInteger getCrtExpP()
	{
		return expP;
	}
	
	public BigInteger getCrtExpQ()
	{
		return expQ;
	}
	
	public BigInteger getCrtCoefficient()
	{
		return coefficient;
	}
}
