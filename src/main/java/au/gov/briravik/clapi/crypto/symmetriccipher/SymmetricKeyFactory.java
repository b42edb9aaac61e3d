package au.gov.briravik.clapi.crypto.symmetriccipher;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.StringTokenizer;

import javax.crypto.SecretKey;

/**
 * The purpose of this class is to generate secret key objects
 * from keyspecs, using the key factory that matches the
 * requested algorithm (Triple DES, RC2 or AES).<p>
 */
public final class SymmetricKeyFactory {

	/**
	 * Set once by the constructor and never null after construction succeeds.
	 */
	private SecretKeyFactoryBase keyFactory = null;
	
	/**
	 * @param algorithm The algorithm associated with this particular symmetric key factory.<p>
	 * 
	 * @exception NoSuchAlgorithmException  if the algorithm passed in is not supported.
	 */
	public SymmetricKeyFactory(String algorithm) throws NoSuchAlgorithmException {
		// The string to really find the correct factory is actually 
		// the string up until the first /, assuming the incoming algorithm / mode / padding
		String factoryString = new StringTokenizer(algorithm, "/").nextToken();
		
		// Only the text before the first slash is compared, so "AES/CBC/PKCS5Padding" gives "AES".
		// Matching is case-sensitive, so "aes" is rejected. A null, empty or all-slash algorithm
		// fails in the tokenizer before this check.
		if (factoryString.equals("3DES")
				|| factoryString.equals("DES3")
				|| factoryString.equals("DESede")
				|| factoryString.equals("TripleDES") ) {
			keyFactory = new TripleDesKeyFactory();
		} else if (factoryString.equals("RC2") ) {
			keyFactory = new Rc2KeyFactory();
		} else if (factoryString.equals("AES") ) {
			keyFactory = new RijndaelKeyFactory();
		} else {
			throw new NoSuchAlgorithmException(algorithm + "key factory is not supported by the CSI");
		}
	}

	/**
	 * @param keySpec The key request as an external keyspec<p>
	 * @returns The requested key
	 */
	public final SecretKey generateKey(KeySpec keySpec) throws InvalidKeySpecException {
		// Delegates directly, so only SecretKeySpec instances in RAW format are accepted.
		return keyFactory.engineGenerateSecret(keySpec);
	}
}
