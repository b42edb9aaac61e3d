/*
 * Chooses a key generator from an algorithm name and forwards calls to it. init passes the key
 * size and a SecureRandom from Providers into the generator, and generateKey returns the
 * generator's next SecretKey.
 */
package au.gov.briravik.clapi.crypto.symmetriccipher;

import au.gov.briravik.common.utils.Providers;

import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

public final class SymmetricKeyGenerator {

    private KeyGeneratorBase keyGenerator = null;

    public SymmetricKeyGenerator(String algorithm) throws NoSuchAlgorithmException
    {
        // The names are case-sensitive; the 3DES aliases match those of AsymmetricWrapCipher, but
        // RC2 and RSA are rejected here.
        if (algorithm.equals("3DES") || algorithm.equals("DES3") || algorithm.equals("DESede"))
        {
            keyGenerator = new TripleDesKeyGenerator();
        } else if (algorithm.equals("AES"))
        {
            keyGenerator = new RijndaelKeyGenerator();
        } else
        {
            throw new NoSuchAlgorithmException(algorithm + "key generation is not supported by the CSI");
        }
    }

    public final void init(int keySize) throws InvalidParameterException
    {
        // The key size is checked by the chosen generator, which may throw
        // InvalidParameterException.
        keyGenerator.engineInit(keySize, Providers.getSecureRandom());
    }

    public final SecretKey generateKey()
    {
        return keyGenerator.engineGenerateKey();
    }
}
