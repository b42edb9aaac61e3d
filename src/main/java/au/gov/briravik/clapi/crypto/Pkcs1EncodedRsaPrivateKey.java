/*
 * Models the PKCS #1 RSAPrivateKey SEQUENCE as an ASN1Sequence of named components. The
 * no-argument constructor lays out the empty structure, ready for decoding. The key constructor
 * fills it from a JCA RSA key, copying whatever values the key type exposes. The getters read the
 * named INTEGER components back, whether they were set from a key or decoded.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.SequenceOf;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;

/**
 * Implements the PKCS #1 ASN.1 type
 * <PRE>
 *	RSAPrivateKey ::= SEQUENCE {
 *		version           Version,
 *		modulus           INTEGER,  -- n
 *		publicExponent    INTEGER,  -- e
 *		privateExponent   INTEGER,  -- d
 *		prime1            INTEGER,  -- p
 *		prime2            INTEGER,  -- q
 *		exponent1         INTEGER,  -- d mod (p-1)
 *		exponent2         INTEGER,  -- d mod (q-1)
 *		coefficient       INTEGER,  -- (inverse of q) mod p
 *		otherPrimeInfos   OtherPrimeInfos OPTIONAL
 *	}
 * </PRE>
 * A key without its CRT values is encoded with zeros in their place.
 */
public class Pkcs1EncodedRsaPrivateKey extends ASN1Sequence 
{
	public Pkcs1EncodedRsaPrivateKey() 
	{
		// Components are added in the order of the ASN.1 definition, which the SEQUENCE encoding
		// follows; the names are the keys used by setValue and getValue.
		addComponent(new Asn1Integer(), "version");
		addComponent(new Asn1Integer(), "modulus");
		addComponent(new Asn1Integer(), "publicExponent");
		addComponent(new Asn1Integer(), "privateExponent");
		addComponent(new Asn1Integer(), "prime1");
		addComponent(new Asn1Integer(), "prime2");
		addComponent(new Asn1Integer(), "exponent1");
		addComponent(new Asn1Integer(), "exponent2");
		addComponent(new Asn1Integer(), "coefficient");
		// The optional SEQUENCE OF OtherPrimeInfo holds the extra primes of a multi-prime key.
		addComponent(new Optional(new SequenceOf(OtherPrimeInfo.class), false), "otherPrimeInfos");
	}

	public Pkcs1EncodedRsaPrivateKey(RSAPrivateKey key) 
	{
		// Builds the empty components first so that setValue below has named INTEGERs to fill;
		// version is not set here.
		this();
		if (key == null)
		{
			throw new IllegalArgumentException("Pkcs1EncodedRsaPrivateKey(RSAPrivateKey) - RSAPrivateKey is null.");
		}
		// Modulus and private exponent are the only values every RSAPrivateKey provides.
		setValue("modulus", key.getModulus());
		setValue("privateExponent", key.getPrivateExponent());
		// The standard CRT interface is tested first. A key that implements it gets all CRT values
		// from it, even if it is also a CsiRsaPrivateKey.
		if (key instanceof RSAPrivateCrtKey)
		{
			RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) key;
			setValue("publicExponent", crtKey.getPublicExponent());
			setValue("prime1", crtKey.getPrimeP());
			setValue("prime2", crtKey.getPrimeQ());
			setValue("exponent1", crtKey.getPrimeExponentP());
			setValue("exponent2", crtKey.getPrimeExponentQ());
			setValue("coefficient", crtKey.getCrtCoefficient());
		}
		else if (key instanceof CsiRsaPrivateKey)
		{
			CsiRsaPrivateKey csiKey = (CsiRsaPrivateKey) key;
			setValue("publicExponent", csiKey.getPublicExponent());
			if (csiKey.isCrtPrivateKey())
			{
				setValue("prime1", csiKey.getP());
				setValue("prime2", csiKey.getQ());
				setValue("exponent1", csiKey.getCrtExpP());
				setValue("exponent2", csiKey.getCrtExpQ());
				setValue("coefficient", csiKey.getCrtCoefficient());
			}
		}
	}

	private void setValue(String name, BigInteger value)
	{
		// Null values are skipped, so the component keeps whatever its new Asn1Integer started
		// with instead of being cleared.
		if (value != null)
		{
			((Asn1Integer) getComponent(name)).setValue(value);
		}
	}

	private BigInteger getValue(String name)
	{
		// Reads the Asn1Integer value field directly; a getter returns only what was set or
		// decoded.
		return ((Asn1Integer) getComponent(name)).value;
	}

	public BigInteger getModulus() 
	{
		return getValue("modulus");
	}

	public BigInteger getPublicExponent() 
	{
		return getValue("publicExponent");
	}

	public BigInteger getPrivateExponent() 
	{
		return getValue("privateExponent");
	}

	public BigInteger getPrime1() 
	{
		return getValue("prime1");
	}

	public BigInteger getPrime2() 
	{
		return getValue("prime2");
	}

	public BigInteger getExponent1() 
	{
		return getValue("exponent1");
	}

	public BigInteger getExponent2() 
	{
		return getValue("exponent2");
	}

	public BigInteger getCoefficient() 
	{
		return getValue("coefficient");
	}
}
