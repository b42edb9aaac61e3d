/*
 * A DSA public key made of the public value y and its domain parameters. Its X.509 encoding is
 * rebuilt through SubjectPublicKeyInfo whenever it is needed, and equality and hashing are both
 * defined on that encoding.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.SubjectPublicKeyInfo;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;

public class DsaPublicKey
	implements java.security.interfaces.DSAPublicKey
{
	/**
	 * Returned directly as DSAParams by getParams.
	 */
	private DsaParameters params = null;
	private BigInteger publicValue = null;

	public DsaPublicKey(DsaParameters params,
		     BigInteger y)
	{
		if ( params == null ) throw new IllegalArgumentException(
			"DsaPublicKey(DsaParameters,BigInteger) - DsaParameters is null." );
		if ( y == null ) throw new IllegalArgumentException(
			"DsaPublicKey(DsaParameters,BigInteger) - BigInteger is null." );

		this.params = params;
		this.publicValue = y;
	}

	/* (non-Javadoc)
	 * @see java.security.interfaces.DSAPublicKey#getY()
	 */
	public BigInteger getY()
	{
		return publicValue;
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
	  return "X.509";
	}
	
	public byte[] getEncoded()
	{
		try
		{
			// A new SubjectPublicKeyInfo is built and encoded on every call. Any failure gives
			// null instead of an exception.
			return new SubjectPublicKeyInfo( this ).encode().getBytes();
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
		if (!(obj instanceof PublicKey)) return false;
		
		// Compares only encodings, so a PublicKey of another class with the same X.509 bytes
		// counts as equal.
		return java.util.Arrays.equals(getEncoded(), ((PublicKey)obj).getEncoded());
	}

	public int hashCode()
	{
		// Built on the same encoding as equals, which keeps the two consistent; a null encoding
		// hashes to 0.
		return java.util.Arrays.hashCode(getEncoded());
	}
}
