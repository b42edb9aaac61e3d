package au.gov.briravik.clapi.crypto.symmetriccipher;

import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Parses keySpecs for secretKeys to be used in the Triple DES (DESede) algorithm. Unlike
 * JCE secret keys, the CSI secret keys can contain extra byte. The CSI Triple DES algorithm
 * will truncate any extra bytes in the the keySpec so that the number of bytes will match the
 * cipher's key lengths. If the number of bits is less than 192, an exception will be thrown.</p>
 *
 */
public final class TripleDesKeyFactory
extends SecretKeyFactoryBase
{
    // Constants
    private static final int KEY_BYTE_LENGTH = 192 / 8;

    /**
     * <p>Parses the passed in KeySpec. The SecretKeySpec must contain a key of at least 192 bits
     * in length or a InvalidKeySpecException will be thrown.</p>
     *
     * <p>
     * If the key is exactly 192 bits, then that key is used. If it is greater
     * than 192 bits, then additional bits will be ignored.<p>
     *
     * @param keySpec  the key spec to parse
     * @return  an clapi RawSecretKey for the KeySpec
     * @throws InvalidKeySpecException if the KeySpec does not contain a key of the correct length for the algorithm.
     */
    final SecretKey parseSecretKey( final SecretKeySpec keySpec )
    throws InvalidKeySpecException
    {
        // Code
        byte[] encodedKey = null;   // The byte encoding of the key

        // Check that the the KeySpec contains a supported name.
        checkValidAlgorithmName( keySpec );

        // Check that the the KeySpec contains a key of the correct length for the algorithm.
        checkValidBitLength( keySpec );

        // Build the byte encoding. Need to copy the required number of bytes to the new array.
        if ( keySpec.getEncoded().length == KEY_BYTE_LENGTH ) {
            // An encoding of exactly 24 bytes is used as it is returned.
            encodedKey = keySpec.getEncoded();
        } else {
            // Longer encodings keep only their first 24 bytes. For example, 32 bytes becomes 24.
            encodedKey = new byte[KEY_BYTE_LENGTH];
            System.arraycopy( keySpec.getEncoded(), 0, encodedKey, 0, KEY_BYTE_LENGTH );
        }

        // Construct the key.
        return new RawSecretKey( "3DES", encodedKey );
    }

    // GUTS -- Throws if the passed in keySpec does not have a valid algorithm name for DES.
    private static void checkValidAlgorithmName( SecretKeySpec keySpec )
    throws InvalidKeySpecException
    {
        // Constants
        final String[] VALID_NAMES = {"3DES", "DES3", "TRIPLEDES", "TRIPLE-DES", "DESEDE", "DES-EDE" };

        // Code
        final String algoritmName = keySpec.getAlgorithm(); // The algorithm name being checked.

        // Variables
        String algorithmNameForErrorMessage   = "";
        boolean  isNameFound                  = false;  // Set to true if the algorithm name is recognised.

        // Check all the valid names against the past in name.
        for ( int i = 0 ; i < VALID_NAMES.length ; ++i ) {
            // The match ignores case against all six spellings. Every accepted name produces a key
            // named "3DES".
            if ( algoritmName.toUpperCase().equals( VALID_NAMES[i] ) ) {
                isNameFound = true;
                break;
            }
        }

        // If the key spec is not allowed, then tell the user.
        if ( !isNameFound ) {

            // The name is checked before the length, so a wrong name with a short key reports the
            // name error.
            throw new InvalidKeySpecException(
                "The keySpec does not contain a recognised algoritm name. " +
                "Expected algoritm name was 3DES, " +
                "the unrecognised algorithm name was " + keySpec.getAlgorithm()
            );
        }
    }

    // GUTS -- Throws if the passed in keySpec does not have enough bits for a triple DES key.
    private static void checkValidBitLength( final SecretKeySpec keySpec  )
    throws InvalidKeySpecException
    {
        // Code
        final byte[]  encoding       = keySpec.getEncoded();  // The byte encoding of the key.

        // Check that the the KeySpec contains a key of the correct length for the algorithm.
        if ( encoding.length < KEY_BYTE_LENGTH ) {
            // Anything under 24 bytes is rejected. A 16-byte encoding is reported as 128 bits.
            throw new InvalidKeySpecException(
                "The keySpec does not contain enough encoding bits to create a triple DES key. " +
                "The keySpec only contains " + encoding.length * 8
                                          );
        }
    }

}
