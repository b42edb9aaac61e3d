package au.gov.briravik.clapi.crypto.symmetriccipher;

import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Parses keySpecs for secretKeys to be used in the Rijndael (Or AES) algorithm. Unlike
 * JCE secret keys, the CSI secret keys can contain extra byte. Rijndael will truncate
 * any extra bytes in the the keySpec so that the number of bytes will match the cipher's key
 * lengths. If the passed in KeySpec does not contain enough bytes for the Rijndael algorithm,
 * an exception will be thrown.</p>
 *
 */
public final class RijndaelKeyFactory
extends SecretKeyFactoryBase
{
    // Constants
    private static final int BYTE_LENGTH_FOR_128_BIT_KEYS = 128 / 8;
    /**
     * 24 bytes.
     */
    private static final int BYTE_LENGTH_FOR_192_BIT_KEYS = 192 / 8;
    /**
     * 32 bytes.
     */
    private static final int BYTE_LENGTH_FOR_256_BIT_KEYS = 256 / 8;


    /**
     * <p>Parses the passed in KeySpec. The SecretKeySpec must contain a key of at least
     * 128 bits in length or an exception will be thrown. The key is truncated to 256, 192
     * or 128 bits.</p>
     *
     * @param keySpec  the key spec to parse
     * @return         an clapi RawSecretKey for the KeySpec
     * @throws InvalidKeySpecException  if the KeySpec does not contain a key of the correct length for the algorithm.
     */
    final SecretKey parseSecretKey( final SecretKeySpec keySpec )
    throws InvalidKeySpecException
    {
        // Code
        byte[] encodedKey = null;   // The byte encoding of the key

        // Variables
        int  byteKeyLength  = 0; // The number of bytes the key will be.

        // Check that the the KeySpec contains a supported name.
        checkValidAlgorithmName( keySpec );

        // Get the key length in bytes.
        byteKeyLength = getKeyByteLength( keySpec );

        // Build the byte encoding. Need to copy the required number of bytes to the new array.
        if (keySpec.getEncoded().length == byteKeyLength ) {
            // An encoding of exactly a supported length is used as it is returned.
            encodedKey = keySpec.getEncoded();
        } else {
            // Longer encodings keep only their leading bytes. For example, 20 bytes becomes 16 and
            // 40 bytes becomes 32.
            encodedKey = new byte[byteKeyLength];
            System.arraycopy( keySpec.getEncoded(), 0, encodedKey, 0, byteKeyLength );
        }

        // Construct the key.
        return new RawSecretKey( "AES", encodedKey );
    }

    // GUTS -- Gets the length of key that can be constructed from the key spec.
    private static int getKeyByteLength( final SecretKeySpec keySpec  )
    throws InvalidKeySpecException
    {
        // Code
        final byte[]  encoding  = keySpec.getEncoded();  // The byte encoding of the key.

        // Variables
        int byteKeyLength = 0;  // The key length in bytes that can be extracted from the key spec.

        // Check that the the KeySpec contains enough encoding for a Rijndael key.
        if ( encoding.length < BYTE_LENGTH_FOR_128_BIT_KEYS ) {
            // Anything under 16 bytes is rejected. The message gives the size in bits, so 10 bytes
            // is reported as 80.
            throw new InvalidKeySpecException(
                "The keySpec does not contain enough encoding bits to create an AES key. " +
                "The keySpec only contains " + encoding.length * 8
                                             );
        }

        // Picks the largest supported size that fits, checking the largest first. For example, 24
        // to 31 bytes gives 24.
        if ( encoding.length >= BYTE_LENGTH_FOR_256_BIT_KEYS ) {
            byteKeyLength = BYTE_LENGTH_FOR_256_BIT_KEYS;
        } else if (encoding.length >= BYTE_LENGTH_FOR_192_BIT_KEYS ) {
            byteKeyLength = BYTE_LENGTH_FOR_192_BIT_KEYS;
        } else {
            byteKeyLength = BYTE_LENGTH_FOR_128_BIT_KEYS;
        }

        return byteKeyLength;
    }

    // GUTS -- Throws if the passed in keySpec does not have a valid algorithm name for Rijndael.
    private static void checkValidAlgorithmName( SecretKeySpec keySpec )
    throws InvalidKeySpecException
    {
        // Constants
        final String[] VALID_NAMES = {"AES", "RIJNDAEL"};

        // Code
        final String algoritmName = keySpec.getAlgorithm(); // The algorithm name being checked.

        // Variables
        String algorithmNameForErrorMessage         = "";
        boolean  isNameFound                        = false;  // Set to true if the algorithm name is recognised.

        // Check all the valid names against the past in name.
        for ( int i = 0 ; i < VALID_NAMES.length ; ++i ) {
            // The match ignores case, so "aes" and "Rijndael" are accepted. Either name produces a
            // key named "AES".
            if ( algoritmName.toUpperCase().equals( VALID_NAMES[i] ) ) {
                isNameFound = true;
                break;
            }
        }

        // If the key spec is not allowed, then tell the user.
        if ( !isNameFound ) {
            throw new InvalidKeySpecException(
                "The keySpec does not contain a recognised algoritm name. " +
                "Expected algoritm name was AES, " +
                "the unrecognised algorithm name was " + keySpec.getAlgorithm()
            );
        }
    }

}
