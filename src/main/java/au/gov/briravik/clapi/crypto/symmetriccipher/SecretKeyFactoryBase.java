package au.gov.briravik.clapi.crypto.symmetriccipher;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * The base class for the symmetric key factories.
 */
abstract class SecretKeyFactoryBase extends SecretKeyFactorySpi {
	/**
	 * Filled in on first use by engineTranslateKey or engineGetKeySpec. Access is unsynchronized,
	 * but every thread that races here stores the same class.
	 */
	static Class secretKeySpecClass;
	/**
	 * Translates a raw key into a secret key object.<p>
	 * 
	 * @param secretKey the key to translate.<p>
	 * @returns the translated key as a SecretKey.<p>
	 */
	protected final SecretKey engineTranslateKey(SecretKey secretKey) throws InvalidKeyException {
		SecretKey translatedKey = null;
		if (secretKey == null) {
			throw new NullPointerException("The key passed to " + this.getClass().getName() + ".engineTranslateKey() was null.");
		}
		try {
			// Translation goes through a SecretKeySpec: the key must report RAW format, and the
			// subclass's parseSecretKey then builds the returned key.
			translatedKey = engineGenerateSecret( engineGetKeySpec( secretKey, secretKeySpecClass != null
				 ? secretKeySpecClass : ( secretKeySpecClass = classForName("javax.crypto.spec.SecretKeySpec") ) ) );
		} catch (InvalidKeySpecException invalidKeySpecException) {
			// The spec failure is rethrown as the InvalidKeyException this method declares. Only
			// the toString text of the original exception is carried over.
			throw new InvalidKeyException("An error occured in " + this.getClass().getName() + ".engineTranslateKey(). The originating error is " + invalidKeySpecException.toString());
		}
		return translatedKey;
	}
	
	/**
	 * Returns a specification (key material) of the given key object
	 * in the requested format.<p>
	 * 
	 * This implementation only accepts raw keys and SecretKeySpec as the requested format.
	 */
	protected final KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
		KeySpec keyBytesSpec = null;
		if (key == null) {
			throw new NullPointerException("The key passed to " + this.getClass().getName() + ".engineGetKeySpec() was null.");
		}
		if (keySpec == null) {
			throw new NullPointerException("The keySpec passed to " + this.getClass().getName() + ".engineGetKeySpec() was null.");
		}
		// The requested class must equal SecretKeySpec exactly. Superclasses such as KeySpec and
		// any subclasses are rejected.
		if (keySpec.equals( secretKeySpecClass != null ? secretKeySpecClass : ( secretKeySpecClass = classForName("javax.crypto.spec.SecretKeySpec") ) ) ) {
			// The format must be RAW, compared ignoring case, so "raw" is also accepted.
			if (key.getFormat().equalsIgnoreCase("RAW") ) {
				keyBytesSpec = new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
			} else {
				throw new InvalidKeySpecException(this.getClass().getName() + ".engineGetKeySpec() only accepts keys" +
					" with the RAW format. The key passed in" + " had a format of " + key.getFormat());
			}
		} else {
			throw new InvalidKeySpecException(this.getClass().getName() + ".engineGetKeySpec() only accepts keySpec's of type" +
				" javax.crypto.spec.SecretKeySpec. The keySpec passed in" + " was of the type " + keySpec.getName());
		}
		return keyBytesSpec;
	}

	/**
	 * Generates a SecretKey object from the provided key specification (key material).<p>
	 * 
	 * @param keySpec KeySpec to wrap.<p>
	 * @returns the wrapped key as a SecretKey.<p>
	 */
	protected final SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		SecretKey secretKey = null;
		if (keySpec == null) {
			throw new NullPointerException("The keySpec passed to " + this.getClass().getName() + ".engineGenerateSecret() was null.");
		}
		// This is an instanceof test, so subclasses of SecretKeySpec pass here, unlike
		// engineGetKeySpec, which needs the exact class.
		if (keySpec instanceof SecretKeySpec) {
			SecretKeySpec secretKeySpec;
			secretKeySpec = (SecretKeySpec) keySpec;
			// SecretKeySpec itself always reports RAW, so only a subclass that overrides getFormat
			// can reach the else branch.
			if (secretKeySpec.getFormat().equalsIgnoreCase("RAW") ) {
				secretKey = this.parseSecretKey(secretKeySpec);
			} else {
				throw new InvalidKeySpecException(this.getClass().getName() + ".engineGenerateSecret() only accepts keySpec's" +
					" with the RAW format. The keySpec passed in" + " had a format of " + secretKeySpec.getFormat());
			}
		} else {
			throw new InvalidKeySpecException(this.getClass().getName() + ".engineGenerateSecret() only accepts keySpec's of type" +
				" javax.crypto.spec.SecretKeySpec. The keySpec passed in" + " was of the type " + keySpec.getClass().getName());
		}
		return secretKey;
	}
	
	/**
	 * Factory method to parse a secret key spec to a secret key.
	 */
	abstract SecretKey parseSecretKey(SecretKeySpec keySpec) throws InvalidKeySpecException;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * cause attached. This lets the lazy caching expressions above call it inline.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
