package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.SubjectPublicKeyInfo;
import au.gov.briravik.common.ByteArray;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Key factory for DSA keys: converts DSAPublicKeySpec and X509EncodedKeySpec into public keys, and
 * DSAPrivateKeySpec and PKCS8EncodedKeySpec into private keys. Any other spec type is rejected
 * with InvalidKeySpecException.
 */
public class DsaKeyFactory extends KeyFactorySpi{

    /**
     * Key specification classes, loaded on first use.
     */
    static Class x509SpecClass;
    /**
     * Each field stays null until engineGetKeySpec first compares against it, and the loaded class
     * is reused after that.
     */
    static Class dsaPublicSpecClass;
    static Class dsaPrivateSpecClass;
    static Class pkcs8SpecClass;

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
	// A null spec is a caller error, so it raises IllegalArgumentException rather than
	// InvalidKeySpecException.
	if (keySpec == null) {
	    throw new IllegalArgumentException("CsiDsaKeyFactory.engineGeneratePublic(KeySpec) - KeySpec is null.");
	}
	if (keySpec instanceof DSAPublicKeySpec) {
	    // Get our DSA Public Key from the supplied spec.
	    DSAPublicKeySpec spec = (DSAPublicKeySpec) keySpec;
	    // p, q and g become the domain parameters, and y is the public value.
	    return new DsaPublicKey(new DsaParameters(spec.getP(), spec.getQ(), spec.getG()), spec.getY());
	}
	else if (keySpec instanceof X509EncodedKeySpec) {
	    // Decode the X509 encoded key bytes into a public key
	    X509EncodedKeySpec x509Spec = (X509EncodedKeySpec) keySpec;
	    SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo();
	    try {
		// Any exception from decoding, runtime ones included, is rethrown as
		// InvalidKeySpecException. Only its message is kept, not the cause.
		ByteArray keyBytes = new ByteArray(x509Spec.getEncoded());
		publicKeyInfo.decode(keyBytes);
		return publicKeyInfo.getPublicKey();
	    }
            catch (Exception ex) {
                throw new InvalidKeySpecException(ex.getMessage());
            }
	}
	else {
	    // Only certain key specs supported
	    throw new InvalidKeySpecException("Invalid DSA public key specification supplied.");
	}
    }

    /**
     * Generates a private key object from the provided
     * key specification.
     * @param keySpec the specification of the private key.
     * @return the private key.
     * @exception InvalidKeySpecException if <code>keySpec</code> is
     * inappropriate for this key factory
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) 
		    throws InvalidKeySpecException{
	if (keySpec == null) {
	    throw new IllegalArgumentException("CsiDsaKeyFactory.engineGeneratePrivate(KeySpec) - KeySpec is null.");
	}
	if (keySpec instanceof DSAPrivateKeySpec) {
	    // Get our DSA Private Key from the supplied spec.
	    DSAPrivateKeySpec spec = (DSAPrivateKeySpec) keySpec;
	    // p, q and g become the domain parameters, and x is the private value.
	    return new DsaPrivateKey(new DsaParameters(spec.getP(), spec.getQ(), spec.getG()), spec.getX());
	}
	else if (keySpec instanceof PKCS8EncodedKeySpec) {
	    // As with X.509 decoding, any failure is reported as InvalidKeySpecException carrying only
	    // the original message.
	    try {
	    		// Decode the PKCS#8 encoded key bytes into a private key
	    		PKCS8EncodedKeySpec x509Spec = (PKCS8EncodedKeySpec) keySpec;
	    		Pkcs8EncodedPrivateKey privateKeyInfo = new Pkcs8EncodedPrivateKey();
	    		ByteArray keyBytes = new ByteArray(x509Spec.getEncoded());

                privateKeyInfo.decode(keyBytes);
	    		return privateKeyInfo.getPrivateKey();
            }
            catch (Exception ex) {
                throw new InvalidKeySpecException(ex.getMessage());
            }
	}
	else {
	    // Only certain key specs supported
	    throw new InvalidKeySpecException("Invalid DSA private key specification supplied.");
	}
    }


    /**
     * Returns a specification (key material) of the given key object
     * in the requested format.
     *
     * @param key the key.
     *
     * @param keySpec the specification class in which
     * the key material is requested.
     *
     * @return the underlying key specification (key material) in an
     * instance of the requested specification class.
     *
     * @exception InvalidKeySpecException if the requested key specification is
     * inappropriate for the given key, or the given key cannot be processed
     * (e.g., the given key has an unrecognized format).
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpec) 
		    throws InvalidKeySpecException{
	if (key == null) {
	    throw new IllegalArgumentException("CsiDsaKeyFactory.engineGetKeySpec(Key,Class) - Key is null.");
	}
	if (keySpec == null) {
	    throw new IllegalArgumentException("CsiDsaKeyFactory.engineGetKeySpec(Key,Class) - Class is null.");
	}
	// Does the key belong to us?
	if (!key.getAlgorithm().equals("DSA")) {
	    throw new InvalidKeySpecException("Key is not a DSA key.");
	}
	// Only keys whose getAlgorithm() is exactly "DSA" reach this point. Spec classes are matched
	// by equality, so subclasses of the supported spec classes are rejected.
	if (key instanceof PublicKey) {
	    // Need to return something from the key
	    if (keySpec.equals((x509SpecClass==null)?x509SpecClass = loadClass("java.security.spec.X509EncodedKeySpec"):x509SpecClass)) {
		// Return encoded information
		return new X509EncodedKeySpec(key.getEncoded());
	    }
	    else if (keySpec.equals((dsaPublicSpecClass==null)?dsaPublicSpecClass = loadClass("java.security.spec.DSAPublicKeySpec"):dsaPublicSpecClass)) {
		// Convert our DsaPublicKey to a DSAPublicKeySpec and return it.
		DsaPublicKey key1 = (DsaPublicKey) key;
		// Returning a DSAPublicKeySpec needs this package's DsaPublicKey. Any other PublicKey
		// fails the cast with ClassCastException.
		DSAParams parms = key1.getParams();
		// DSAPublicKeySpec takes y first, then p, q and g.
		return new DSAPublicKeySpec(key1.getY(), parms.getP(), parms.getQ(), parms.getG());
	    }
	    else {
		throw new InvalidKeySpecException("Invalid DSA public key specification class supplied.");
	    }
	}
	else if (key instanceof PrivateKey) {
	    // Need to return something from the key
	    if (keySpec.equals((dsaPrivateSpecClass==null)?dsaPrivateSpecClass = loadClass("java.security.spec.DSAPrivateKeySpec"):dsaPrivateSpecClass)) {
		// Convert our DsaPrivateKey to a DSAPrivateKeySpec and return it.
		DsaPrivateKey key1 = (DsaPrivateKey) key;
		DSAParams parms = key1.getParams();
		// DSAPrivateKeySpec takes x first, then p, q and g.
		return new DSAPrivateKeySpec(key1.getX(), parms.getP(), parms.getQ(), parms.getG());
	    }
	    else if (keySpec.equals((pkcs8SpecClass==null)?pkcs8SpecClass = loadClass("java.security.spec.PKCS8EncodedKeySpec"):pkcs8SpecClass)) {
		// Return encoded information
		return new PKCS8EncodedKeySpec(key.getEncoded());
	    }
	    else {
		throw new InvalidKeySpecException("Invalid DSA private key specification class supplied.");
	    }
	}
	else {
	    // Must be either a public or a private key.
	    throw new InvalidKeySpecException("Key is neither a PublicKey nor a PrivateKey. Sharpen up people!");
	}
    }

    /**
     * Key translation is not supported by this key factory.
     *
     * @param key the key whose provider is unknown or untrusted.
     *
     * @return never returns normally.
     *
     * @exception InvalidKeyException always.
     */
    protected Key engineTranslateKey(Key key)
    		throws InvalidKeyException{
	// This fails for every input, null included.
	throw new InvalidKeyException("CsiDsaKeyFactory.engineTranslateKey(Key) - This method is unsupported.");
    }
    
    /**
    * Loads the named class, rethrowing a missing class as a NoClassDefFoundError.
    */
    static Class loadClass(String className){
    	// A missing class becomes the unchecked NoClassDefFoundError with the original as its
    	// cause, so callers need no try block.
    	try {
    		return Class.forName(className);
    	}
    	catch (ClassNotFoundException e) {
    	    NoClassDefFoundError error = new NoClassDefFoundError();
    	    error.initCause(e);
    	    throw error;
    	}
    }

}
