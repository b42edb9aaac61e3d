/*
 * Holds an RSA public key as a two-integer ASN.1 sequence, modulus then exponent. The no-argument
 * form makes empty integers for decoding into, and the key form fills them from a JCA
 * RSAPublicKey. The getters read the values back by component name.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * Implements the PKCS #1 ASN.1 type
 * <PRE>
 *	RSAPublicKey ::= SEQUENCE {
 *		modulus           INTEGER,  -- n
 *		publicExponent    INTEGER   -- e
 *	}
 * </PRE>
 */
public class Pkcs1EncodedRsaPublicKey extends ASN1Sequence 
{
	public Pkcs1EncodedRsaPublicKey() 
	{
		// The order of the addComponent calls sets the encoding order, so modulus must come before
		// publicExponent.
		addComponent(new Asn1Integer(), "modulus");
		addComponent(new Asn1Integer(), "publicExponent");
	}

	public Pkcs1EncodedRsaPublicKey(RSAPublicKey key) 
	{
		if (key == null)
		{
			throw new IllegalArgumentException("Pkcs1EncodedRsaPublicKey(RSAPublicKey) - RSAPublicKey is null.");
		}
		// These component names must match the ones the getters look up.
		addComponent(new Asn1Integer(key.getModulus()), "modulus");
		addComponent(new Asn1Integer(key.getPublicExponent()), "publicExponent");
	}

	public BigInteger getModulus() 
	{
		return ((Asn1Integer) getComponent("modulus")).value;
	}

	public BigInteger getPublicExponent() 
	{
		return ((Asn1Integer) getComponent("publicExponent")).value;
	}
}
