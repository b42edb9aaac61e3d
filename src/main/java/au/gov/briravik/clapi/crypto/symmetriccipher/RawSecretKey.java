package au.gov.briravik.clapi.crypto.symmetriccipher;

import javax.crypto.SecretKey;

/**
 * A RawSecretKey instance contains an algorithm to which the key
 * applies and a key byte array.<p>
 */
final class RawSecretKey implements SecretKey {
	private final String algorithm;
	private final byte[] keyBytes;

	public RawSecretKey(String algorithm, byte[] keyBytes) {
		this.algorithm = algorithm;
		// The array is cloned here and again in getEncoded, so no caller shares the stored key
		// bytes. A null keyBytes throws NullPointerException.
		this.keyBytes = keyBytes.clone();
	}

	/**
	 * Returns the name of the algorithm associated with the key.<p>
	 */
	public final String getAlgorithm() {
		return algorithm;
	}

	/**
	 * Returns a string specifying the key's encoding format, which is always RAW.<p>
	 */
	public final String getFormat() {
		return "RAW";
	}

	/**
	 * Returns a copy of the key bytes in the format specified by getFormat.<p>
	 */
	public final byte[] getEncoded() {
		return keyBytes.clone();
	}

}
