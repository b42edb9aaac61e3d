package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.UnsupportedAlgorithmException;
import au.gov.briravik.clapi.crypto.CsiRsaPublicKey;
import au.gov.briravik.clapi.crypto.DsaParameters;
import au.gov.briravik.clapi.crypto.DsaPublicKey;
import au.gov.briravik.clapi.crypto.Pkcs1EncodedRsaPublicKey;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Represents the X.509 certificate structure's Subject Public Key Info field.
 *
 * <pre>
 * SubjectPublicKeyInfo ::= SEQUENCE {
 *      algorithm            AlgorithmIdentifier,
 *      subjectPublicKey     BIT STRING }
 * </pre>
 */
public final class SubjectPublicKeyInfo extends ASN1Sequence {

	/**
	 * Default constructor.
	 */
	public SubjectPublicKeyInfo() {
		// Components are added in the order of the ASN.1 SEQUENCE, algorithm then
		// subjectPublicKey. Encoding and decoding follow this order.
		addComponent(new AlgorithmIdentifier(), "algorithm");
		addComponent(new ASN1BitString(), "subjectPublicKey");
	}

	/**
	 * Creates the <code>SubjectPublicKeyInfo</code> object. Note that only
	 * RSA or DSA Public Keys are supported.
	 *
	 * @param publicKey
	 *            the supplied Public Key to use to create the
	 *            <code>SubjectPublicKeyInfo</code> object.
	 * @throws IOException
	 *             for general I/O problems (e.g. failure to write public key).
	 * @throws CoderException
	 *             thrown if an encoder exception occurs.
	 */
	public SubjectPublicKeyInfo(final java.security.PublicKey publicKey) throws IOException, CoderException {

		super();
		if (publicKey == null) {
			throw new IllegalArgumentException("SubjectPublicKeyInfo(PublicKey) - PublicKey is null.");
		}

		// Only the exact, case-sensitive algorithm names "RSA" and "DSA" are accepted. Every other
		// key, EC included, gets IllegalArgumentException. The casts below assume the key
		// implements the matching java.security.interfaces type.
		if (publicKey.getAlgorithm().equals("RSA") || publicKey.getAlgorithm().equals("DSA")) {
			if (publicKey.getAlgorithm().equals("RSA")) {
				final java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey)publicKey;
				// RSA keys are labelled with the rsaEncryption OID and an explicit ASN.1 NULL as
				// parameters.
				final AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(Oids.rsaEncryption,
						new Null());
				addComponent(algorithmIdentifier, "algorithm");
				final Pkcs1EncodedRsaPublicKey pkcs1Pubkey = new Pkcs1EncodedRsaPublicKey(rsaPublicKey);
				// The bit string holds the encoded PKCS #1 RSAPublicKey structure, not the bare
				// modulus.
				final ASN1BitString subjectPublicKey = new ASN1BitString(pkcs1Pubkey.encode(), 0);
				addComponent(subjectPublicKey, "subjectPublicKey");
			} else if (publicKey.getAlgorithm().equals("DSA")) {
				final java.security.interfaces.DSAPublicKey dsaPublicKey = (java.security.interfaces.DSAPublicKey)publicKey;
				final java.security.interfaces.DSAParams dsaParams = dsaPublicKey.getParams();
				DsaParameters dsaParameters = null;
				// Parameters that are already DsaParameters are reused as they are. Any other
				// DSAParams is converted so it can be encoded as the AlgorithmIdentifier
				// parameters.
				if (dsaParams instanceof DsaParameters) {
					dsaParameters = (DsaParameters)dsaParams;
				} else {
					dsaParameters = new DsaParameters(dsaParams);
				}
				final AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(Oids.dsaANSI, dsaParameters);
				addComponent(algorithmIdentifier, "algorithm");
				// For DSA the bit string carries only the encoded INTEGER y. p, q and g travel in
				// the AlgorithmIdentifier parameters.
				final Asn1Integer dsaY = new Asn1Integer(dsaPublicKey.getY());
				final ASN1BitString subjectPublicKey = new ASN1BitString(dsaY.encode(), 0);
				addComponent(subjectPublicKey, "subjectPublicKey");
			}
		} else {
			throw new IllegalArgumentException("SubjectPublicKeyInfo(PublicKey) - PublicKey must be either RSA or DSA.");
		}
	}

	/**
	 * Gets the Algorithm identifier.
	 *
	 * @return the Algorithm identifier.
	 */
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return ((AlgorithmIdentifier)getComponent("algorithm"));
	}

	/**
	 * Gets the Subject Public Key.
	 *
	 * @return the <code>ByteArray</code> Subject Public Key.
	 */
	public ByteArray getSubjectPublicKey() {
		return (((ASN1BitString)getComponent("subjectPublicKey")).bytes);
	}

	/**
	 * Gets the Public Key created from the object identifier and public key
	 * data.
	 *
	 * @return the public key.
	 * @throws UnsupportedAlgorithmException
	 *             if the algorithm is not supported.
	 * @throws NoSuchAlgorithmException
	 *             if the particular cryptographic algorithm requested is not
	 *             available.
	 * @throws IOException
	 *             for general I/O problems (e.g. failure to read public key).
	 * @throws CoderException
	 *             thrown if an encoder exception occurs.
	 * @throws InvalidParameterSpecException
	 *             if the non-default algorithm parameters are not available.
	 */
	public java.security.PublicKey getPublicKey() throws UnsupportedAlgorithmException, NoSuchAlgorithmException,
			IOException, CoderException, InvalidParameterSpecException {

		java.security.PublicKey publicKey = null;
		final AlgorithmIdentifier algorithmIdentifier = getAlgorithmIdentifier();
		final Oid oid = algorithmIdentifier.getAlgorithmOID();
		// Both RSA OIDs decode the same way. Any algorithm parameters are not consulted.
		if (oid.equals(Oids.rsaEncryption) || oid.equals(Oids.rsa)) {
			final Pkcs1EncodedRsaPublicKey pkcs1EncodedRsaPublicKey = new Pkcs1EncodedRsaPublicKey();
			pkcs1EncodedRsaPublicKey.decode(((ASN1BitString)getComponent("subjectPublicKey")).bytes);
			publicKey = new CsiRsaPublicKey(pkcs1EncodedRsaPublicKey);
		} else if (oid.equals(Oids.dsa) || oid.equals(Oids.dsaANSI)) {
			// A DSA key cannot be rebuilt from y alone, so the domain parameters are read back
			// from the algorithm identifier.
			final DSAParameterSpec dsaParameterSpec = algorithmIdentifier.getAlgorithmParameters()
					.getParameterSpec(DSAParameterSpec.class);
			final Asn1Integer asn1Integer = new Asn1Integer();
			asn1Integer.decode(((ASN1BitString)getComponent("subjectPublicKey")).bytes);
			publicKey = new DsaPublicKey(new DsaParameters(dsaParameterSpec), asn1Integer.value);
		} else if (oid.equals(Oids.ecdsa)) {
			throw new UnsupportedAlgorithmException("SubjectPublicKeyInfo.getPublicKey() - ECDSA is not supported.");
		} else {
			// Try and get the JCA name
			final String jcaMapping = Oids.getJCAMapping(oid);
			if (jcaMapping != null) {
				throw new UnsupportedAlgorithmException(
						"SubjectPublicKeyInfo.getPublicKey() - '" + jcaMapping + "' not supported.");
			} else {
				throw new UnsupportedAlgorithmException(
						"SubjectPublicKeyInfo.getPublicKey() - '" + oid.toString() + "' not supported.");
			}
		}
		return (publicKey);
	}

}

/*
 * end class SubjectPublicKeyInfo
 */
