package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.ByteArray;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA key factory of the CSI provider. Public keys come from RSAPublicKeySpec or an X.509
 * encoding. Private keys come from RSAPrivateCrtKeySpec or PKCS#8. Key translation is not offered.
 */
public class CsiRsaKeyFactory extends KeyFactorySpi{

    /**
     * Generates a public key object from the provided
     * key specification.
     * @param keySpec the specification of the public key.
     * @return the public key.
     * @exception InvalidKeySpecException if <code>keySpec</code> is
     * inappropriate for this key factory
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
		    throws InvalidKeySpecException{
	// A null spec is an IllegalArgumentException, not an InvalidKeySpecException.
	if (keySpec == null) {
	    throw new IllegalArgumentException("CsiRsaKeyFactory.engineGeneratePublic(KeySpec) - KeySpec is null.");
	}
	if (keySpec instanceof RSAPublicKeySpec) {
	    RSAPublicKeySpec spec = (RSAPublicKeySpec) keySpec;
	    return new CsiRsaPublicKey(spec.getModulus(), spec.getPublicExponent());
	}
	else if (keySpec instanceof X509EncodedKeySpec) {
	    try {
		return new CsiRsaPublicKey((X509EncodedKeySpec) keySpec);
	    }
            catch (Exception ex) {
                // Any decoding failure becomes InvalidKeySpecException carrying only the message,
                // without the cause.
                throw new InvalidKeySpecException(ex.getMessage());
            }
	}
	else {
	    // Only certain key specs supported
	    throw new InvalidKeySpecException("Invalid RSA public key specification supplied.");
	}
    }

    /**
     * Generates a private key object from the provided
     * key specification. CSI RSA private keys carry the public exponent, so a
     * plain RSAPrivateKeySpec (modulus and private exponent only) is not accepted.
     * @param keySpec the specification of the private key.
     * @return the private key.
     * @exception InvalidKeySpecException if <code>keySpec</code> is
     * inappropriate for this key factory
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
		    throws InvalidKeySpecException{
	if (keySpec == null) {
	    throw new IllegalArgumentException("CsiRsaKeyFactory.engineGeneratePrivate(KeySpec) - KeySpec is null.");
	}
	// A plain RSAPrivateKeySpec does not match this check and falls through to the final
	// exception.
	if (keySpec instanceof RSAPrivateCrtKeySpec) {
	    RSAPrivateCrtKeySpec spec = (RSAPrivateCrtKeySpec) keySpec;
	    return new CsiRsaPrivateKey(spec.getModulus(), spec.getPublicExponent(), spec.getPrivateExponent(),
	    		spec.getPrimeP(), spec.getPrimeQ(), spec.getPrimeExponentP(), spec.getPrimeExponentQ(),
	    		spec.getCrtCoefficient());
	}
	else if (keySpec instanceof PKCS8EncodedKeySpec) {
	    PrivateKey key;
	    try {
	    		// Decode the PKCS#8 encoded key bytes into a private key
	    		Pkcs8EncodedPrivateKey privateKeyInfo = new Pkcs8EncodedPrivateKey();
	    		// PKCS#8 can hold a key of any algorithm, so the result is checked below.
	    		privateKeyInfo.decode(new ByteArray(((PKCS8EncodedKeySpec) keySpec).getEncoded()));
	    		key = privateKeyInfo.getPrivateKey();
            }
            catch (Exception ex) {
                throw new InvalidKeySpecException(ex.getMessage());
            }
	    // Rejected after decoding. E.g. a PKCS#8 DSA key decodes but is refused here.
	    if (!"RSA".equals(key.getAlgorithm())) {
	    	throw new InvalidKeySpecException("The PKCS#8 encoded key is not an RSA key.");
	    }
	    return key;
	}
	else {
	    // Only certain key specs supported
	    throw new InvalidKeySpecException("Invalid RSA private key specification supplied.");
	}
    }

    /**
     * Returns a specification (key material) of the given key object
     * in the requested format.
     *
     * @param key the key.
     * @param keySpec the specification class in which
     * the key material is requested.
     * @return the underlying key specification (key material) in an
     * instance of the requested specification class.
     * @exception InvalidKeySpecException if the requested key specification is
     * inappropriate for the given key, or the given key cannot be processed
     */
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
		    throws InvalidKeySpecException{
	if (key == null) {
	    throw new IllegalArgumentException("CsiRsaKeyFactory.engineGetKeySpec(Key,Class) - Key is null.");
	}
	if (keySpec == null) {
	    throw new IllegalArgumentException("CsiRsaKeyFactory.engineGetKeySpec(Key,Class) - Class is null.");
	}
	// Exact, case-sensitive match on "RSA".
	if (!key.getAlgorithm().equals("RSA")) {
	    throw new InvalidKeySpecException("Key is not an RSA key.");
	}
	// Public keys of any provider are accepted through the RSAPublicKey interface. Private keys
	// must be CsiRsaPrivateKey.
	if (key instanceof RSAPublicKey) {
	    RSAPublicKey rsaKey = (RSAPublicKey) key;
	    // Checked before X.509, so a request for KeySpec.class gets an RSAPublicKeySpec.
	    if (keySpec.isAssignableFrom(RSAPublicKeySpec.class)) {
		return keySpec.cast(new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent()));
	    }
	    else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
		return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
	    }
	    throw new InvalidKeySpecException("Invalid RSA public key specification class supplied.");
	}
	else if (key instanceof CsiRsaPrivateKey) {
	    CsiRsaPrivateKey rsaKey = (CsiRsaPrivateKey) key;
	    // RSAPrivateCrtKeySpec is a subclass of RSAPrivateKeySpec, so this comes first. A CRT key
	    // asked for RSAPrivateKeySpec gets the full CRT spec. A non-CRT key asked for
	    // RSAPrivateCrtKeySpec matches no branch and throws.
	    if (rsaKey.isCrtPrivateKey() && keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class)) {
		return keySpec.cast(new RSAPrivateCrtKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent(),
			rsaKey.getPrivateExponent(), rsaKey.getP(), rsaKey.getQ(), rsaKey.getCrtExpP(),
			rsaKey.getCrtExpQ(), rsaKey.getCrtCoefficient()));
	    }
	    else if (keySpec.isAssignableFrom(RSAPrivateKeySpec.class)) {
		return keySpec.cast(new RSAPrivateKeySpec(rsaKey.getModulus(), rsaKey.getPrivateExponent()));
	    }
	    else if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
		return keySpec.cast(new PKCS8EncodedKeySpec(key.getEncoded()));
	    }
	    throw new InvalidKeySpecException("Invalid RSA private key specification class supplied.");
	}
	else {
	    throw new InvalidKeySpecException("The key is not an RSA key of the CSI provider.");
	}
    }

    /**
     * Key translation is not supported by this key factory.
     *
     * @param key the key whose provider is unknown or untrusted.
     * @return never returns normally.
     * @exception InvalidKeyException always.
     */
    protected Key engineTranslateKey(Key key)
    		throws InvalidKeyException{
	// Always refused. A key from another provider must be rebuilt from a spec through
	// generatePublic or generatePrivate.
	throw new InvalidKeyException("CsiRsaKeyFactory.engineTranslateKey(Key) - This method is unsupported.");
    }
}
