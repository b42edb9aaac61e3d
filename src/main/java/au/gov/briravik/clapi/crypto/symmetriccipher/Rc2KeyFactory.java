package au.gov.briravik.clapi.crypto.symmetriccipher;

import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Provides an implementation of the KeyFactory abstract class for the RC2 algorithm. The RC2
 * KeySpec may contain a key of up to 128 bytes.</p>
 */
public final class Rc2KeyFactory
extends SecretKeyFactoryBase
{
    /**
     * <p>Parses the passed in KeySpec. The SecretKeySpec must contain a key
     * of no more than 128 bytes in length or an InvalidKeySpecException will be thrown.</p>
     *
     * @param keySpec  the key spec to parse
     * @return  an clapi RawSecretKey for the KeySpec
     * @throws InvalidKeySpecException if the KeySpec does not contain a key of the correct length for the algorithm.
     */
    final SecretKey parseSecretKey( SecretKeySpec keySpec )
    throws InvalidKeySpecException
    {
        // Check that the the KeySpec contains a supported name.
        if ( !keySpec.getAlgorithm().equalsIgnoreCase( "RC2" ) ) {
            // The algorithm name is compared ignoring case.
            throw new InvalidKeySpecException(
                "The keySpec does not contain a recognised algoritm name. " +
                "Expected algoritm name is RC2, " +
                "the unrecognised algorithm name is " + keySpec.getAlgorithm()
                                             );
        }

        // Get the byte encoding.
        byte[]  key  = keySpec.getEncoded();

        // Check that the the KeySpec contains the correct number of bytes for an RC2 key.
        if ( keySpec.getEncoded().length > 128 ) {
            // Only an upper limit is checked, so any length from 0 to 128 bytes passes. The key is
            // used as given, without truncation.
            throw new InvalidKeySpecException(
                "The keySpec contain too many bytes. " +
                "The CSI RC2 cipher provider can only use a maximum of " +
                "128 bytes in its RC2 key. " +
                "The passed in SecretKeySpec contains " + key.length + " bytes."
            );
        }

        // Build and return the key.
        return new RawSecretKey( "RC2", key );
    }

}
