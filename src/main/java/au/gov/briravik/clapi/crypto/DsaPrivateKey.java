/*
 * Holds a DSA private value x together with its domain parameters and exposes them through the
 * standard DSAPrivateKey interface. The PKCS#8 encoding is rebuilt on each request rather than
 * stored. Equality and hashing both work from those encoded bytes, so two keys count as equal when
 * their encodings match.
 */
package au.gov.briravik.clapi.crypto;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.DSAParams;

public class DsaPrivateKey
	implements java.security.interfaces.DSAPrivateKey
{
	private DsaParameters params = null;
	private BigInteger privateValue = null;

	public DsaPrivateKey(DsaParameters params,
		     BigInteger x)
	{
		// Both arguments are checked up front, so getX and getParams never return null on a
		// constructed key.
		if ( params == null ) throw new IllegalArgumentException(
			"CsiDsaPrivateKey(DsaParameters,BigInteger) - DsaParameters is null." );
		if ( x == null ) throw new IllegalArgumentException(
			"CsiDsaPrivateKey(DsaParameters,BigInteger) - BigInteger is null." );

		this.params = params;
		this.privateValue = x;
	}

	/* (non-Javadoc)
	 * @see java.security.interfaces.DSAPrivateKey#getX()
	 */
	public BigInteger getX()
	{
		return privateValue;
	}

	/* (non-Javadoc)
	 * @see java.security.interfaces.DSAKey#getParams()
	 */
	public DSAParams getParams()
	{
		return params;
	}

	public String getAlgorithm()
	{
		return "DSA";
	}
	
	public String getFormat()
	{
	  return "PKCS#8";
	}
	
	public byte[] getEncoded()
	{
		try
		{
			return new Pkcs8EncodedPrivateKey ( this, null ).encode().getBytes();
		}
		catch ( Exception e )
		{
			// Encoding failures are reported as no encoding
			return null;
		}
	}
	
	public boolean equals(Object obj)
	{
		if (obj == null) return false;
		if (obj == this) return true;
		if (!(obj instanceof PrivateKey)) return false;
		
		// Any PrivateKey is compared by its encoding, not just this class. If encoding fails,
		// getEncoded returns null, and Arrays.equals treats that as equal only to another null
		// encoding.
		return java.util.Arrays.equals(getEncoded(), ((PrivateKey)obj).getEncoded());
	}
	
	public int hashCode()
	{
		return java.util.Arrays.hashCode(getEncoded());
	}
}
