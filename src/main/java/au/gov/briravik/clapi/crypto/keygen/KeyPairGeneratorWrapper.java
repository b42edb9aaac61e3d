package au.gov.briravik.clapi.crypto.keygen;

import au.gov.briravik.common.utils.Providers;

import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;

/**
 * A wrapper class for the KeyPairGeneratorSpi class in the java.security package.
 * Only RSA key generation is supported.
 **/

public class KeyPairGeneratorWrapper {
    /**
     * Assigned only in the constructor, and only to the RSA generator.
     */
    KeyPairGeneratorSpi generator = null;

    /**
     * Only "RSA", in any letter case, is accepted; null or any other name throws
     * IllegalArgumentException.
     */
    public KeyPairGeneratorWrapper(String algo) {
        if (algo == null) {
            throw new IllegalArgumentException("KeyPairGeneratorWrapper(String) : String is null.");
        }
        if (!algo.equalsIgnoreCase("RSA")) {
            throw new IllegalArgumentException("KeyPairGeneratorWrapper(String) : Only RSA key generation is supported in this version of the CSI.");
        }
        
        if (algo.equalsIgnoreCase("RSA")) {
            generator = new CsiRsaKeyPairGenerator();
        }
    }

    public void initialize(int keysize, SecureRandom random) {
        // The generator always receives a non-null SecureRandom.
        if (random == null) {
            // No source supplied, use the default secure random source.
            generator.initialize(keysize, Providers.getSecureRandom());
        } else {
            generator.initialize(keysize, random);
        }
    }

    public KeyPair generateKeyPair() {
        return generator.generateKeyPair();
    }


}
