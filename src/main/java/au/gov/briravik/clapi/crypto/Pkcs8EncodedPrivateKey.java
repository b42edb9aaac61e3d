/*
 * Builds and reads a PKCS #8 PrivateKeyInfo for RSA and DSA keys. The key constructor picks the
 * algorithm identifier and the inner key encoding by key type, then adds the four components in
 * schema order. The no-argument constructor creates empty components for decode to fill.
 * getPrivateKey reverses this: it chooses the parser by algorithm OID and, for DSA, takes the
 * domain parameters back out of the algorithm identifier.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;

/**
 * Implements the PKCS #8 ASN.1 type
 * <PRE>
 *	PrivateKeyInfo ::= SEQUENCE {
 *		version                   Version,
 *		privateKeyAlgorithm       AlgorithmIdentifier,
 *		privateKey                OCTET STRING,
 *		attributes           [0]  IMPLICIT Attributes OPTIONAL
 *	}
 * </PRE>
 * for RSA and DSA keys.
 */
public class Pkcs8EncodedPrivateKey extends ASN1Sequence 
{
	public Pkcs8EncodedPrivateKey() 
	{
		// The order of the addComponent calls sets the encoding order, so it must follow the
		// schema.
		addComponent(new Asn1Integer(), "version");
		addComponent(new AlgorithmIdentifier(), "privateKeyAlgorithm");
		addComponent(new OctetString(), "privateKey");
		addComponent(new Optional(new ASN1Implicit(new Attributes(), 0), false), "attributes");
	}

	public Pkcs8EncodedPrivateKey(PrivateKey key, Attributes attributes) throws IOException, CoderException 
	{
		if (key == null)
		{
			throw new IllegalArgumentException("Pkcs8EncodedPrivateKey(PrivateKey,Attributes) - PrivateKey is null.");
		}
		AlgorithmIdentifier algorithm;
		ByteArray privateKey;
		if (key instanceof RSAPrivateKey)
		{
			// RSA keys carry a NULL parameter, and their private key octets are the PKCS #1
			// RSAPrivateKey encoding.
			algorithm = new AlgorithmIdentifier(Oids.rsaEncryption, new Null());
			privateKey = new Pkcs1EncodedRsaPrivateKey((RSAPrivateKey) key).encode();
		}
		else if (key instanceof DSAPrivateKey)
		{
			// DSA domain parameters go into the algorithm identifier, and parameters that are not
			// already a DsaParameters are converted. Only the private value x is encoded, as a
			// bare INTEGER.
			DSAParams params = ((DSAPrivateKey) key).getParams();
			algorithm = new AlgorithmIdentifier(Oids.dsaANSI,
				params instanceof DsaParameters ? (DsaParameters) params : new DsaParameters(params));
			privateKey = new Asn1Integer(((DSAPrivateKey) key).getX()).encode();
		}
		else
		{
			throw new IllegalArgumentException("Pkcs8EncodedPrivateKey(PrivateKey,Attributes) - Only RSA and DSA keys are supported.");
		}
		// Keys built here always get version 0.
		addComponent(new Asn1Integer(0), "version");
		addComponent(algorithm, "privateKeyAlgorithm");
		addComponent(new OctetString(privateKey), "privateKey");
		// Null attributes give the same optional component as the no-argument constructor. Given
		// attributes are wrapped under implicit tag [0].
		if (attributes == null)
			addComponent(new Optional(new ASN1Implicit(new Attributes(), 0), false), "attributes");
		else
			addComponent(new Optional(new ASN1Implicit(attributes, 0)), "attributes");
	}

	public Oid getAlgorithmOid() 
	{
		return ((AlgorithmIdentifier) getComponent("privateKeyAlgorithm")).getAlgorithmOID();
	}

	/**
	 * Returns the whole PrivateKeyInfo encoding, as a PKCS8EncodedKeySpec
	 * expects it.
	 */
	public ByteArray getEncodedKey() throws IOException, CoderException 
	{
		return encode();
	}

	/**
	 * Builds the CSI private key held in this PrivateKeyInfo.
	 */
	public PrivateKey getPrivateKey() throws IOException, CoderException, NoSuchAlgorithmException 
	{
		Oid oid = getAlgorithmOid();
		ByteArray privateKey = ((OctetString) getComponent("privateKey")).getValue();
		// Either RSA OID is accepted when reading, although only rsaEncryption is written.
		if (oid.equals(Oids.rsaEncryption) || oid.equals(Oids.rsa))
		{
			Pkcs1EncodedRsaPrivateKey rsaKey = new Pkcs1EncodedRsaPrivateKey();
			rsaKey.decode(privateKey);
			return new CsiRsaPrivateKey(rsaKey);
		}
		if (oid.equals(Oids.dsaANSI))
		{
			Asn1Integer x = new Asn1Integer();
			x.decode(privateKey);
			// The DSA parameters are read back from the optional parameters of the algorithm
			// identifier. The cast expects the decoded primitive to be a DsaParameters.
			Optional parameters = (Optional) ((AlgorithmIdentifier) getComponent("privateKeyAlgorithm")).getComponent("parameters");
			return new DsaPrivateKey((DsaParameters) parameters.getPrimitive(), x.value);
		}
		// Any other algorithm OID is refused here rather than when the structure is decoded.
		throw new NoSuchAlgorithmException("Pkcs8EncodedPrivateKey.getPrivateKey() - The key algorithm " + oid + " is not supported.");
	}
}
