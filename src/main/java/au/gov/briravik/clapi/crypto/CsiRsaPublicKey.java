/*
 * Holds an RSA public key as a modulus and public exponent. It can be built from raw values, from
 * a decoded PKCS#1 key, or by decoding X.509 SubjectPublicKeyInfo bytes and then the PKCS#1 key
 * inside them. getEncoded rebuilds the X.509 encoding from the key on every call. equals and
 * hashCode both work on that rebuilt encoding, so the two stay consistent.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.SubjectPublicKeyInfo;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class CsiRsaPublicKey implements RSAPublicKey
{
	private BigInteger publicExponent;
	private BigInteger modulus;
	
	/**
	 * Raw bytes given to the X.509 constructor; the other constructors leave it null, and
	 * getEncoded does not read it.
	 */
	private ByteArray encoding;
	
	public CsiRsaPublicKey(BigInteger modulus, BigInteger publicExponent)
	{
		this.modulus = modulus;
		this.publicExponent = publicExponent;
		encoding = null;
	}
	
	public CsiRsaPublicKey(Pkcs1EncodedRsaPublicKey key)
	{
		modulus = key.getModulus();
		publicExponent = key.getPublicExponent();
	}
	
	/**
	 * The outer SubjectPublicKeyInfo is decoded first, then its subject public key bits are
	 * decoded as a PKCS#1 RSA key; decoding failures propagate as the declared exceptions.
	 */
	public CsiRsaPublicKey(X509EncodedKeySpec encoded) throws IOException, CoderException
	{
		encoding = new ByteArray(encoded.getEncoded());
		SubjectPublicKeyInfo subjectPubKeyInfo = new SubjectPublicKeyInfo();
		subjectPubKeyInfo.decode(encoding);
		Pkcs1EncodedRsaPublicKey pub = new Pkcs1EncodedRsaPublicKey();
		pub.decode(subjectPubKeyInfo.getSubjectPublicKey());
		
		modulus = pub.getModulus();
		publicExponent = pub.getPublicExponent();
	}
	
	public BigInteger getPublicExponent() 
	{
		return publicExponent;
	}
	
	public String getAlgorithm() 
	{
		return "RSA";
	}
	
	public BigInteger getModulus() 
	{
		return modulus;
	}
	
	public String getFormat() 
	{
		return "X.509";
	}
	
	/**
	 * Returns null instead of throwing when encoding fails.
	 */
	public byte[] getEncoded() 
	{
		try
		{
			return new SubjectPublicKeyInfo(this).encode().getBytes();
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Compares encodings rather than classes, so a PublicKey of another class with identical
	 * encoded bytes counts as equal to this one.
	 */
	public boolean equals(Object theObject)
	{
		if (theObject == null)
		{
			return false;
		}
		
		if (theObject == this)
		{
			return true;
		}
		
		if (!(theObject instanceof PublicKey))
		{
			return false;
		}
		
		final PublicKey o = (PublicKey) theObject;
		final byte[] thisEncoding = getEncoded();
 		final byte[] thatEncoding = o.getEncoded();
 		
 		return (Arrays.equals(thisEncoding, thatEncoding));
	}
	
	public int hashCode()
	{
		return Arrays.hashCode(getEncoded());
	}
}
