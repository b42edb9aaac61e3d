package au.gov.briravik.clapi.crypto.symmetriccipher;

import au.gov.briravik.common.utils.Providers;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * The base class for the symmetric key generators: draws random keys of the
 * chosen size until one is not weak.
 */
public abstract class KeyGeneratorBase
extends KeyGeneratorSpi    {

    private final String algorithm;
    private int keyBitLength;
    /**
     * Null means Providers.getSecureRandom() is used when a key is generated.
     */
    private SecureRandom random = null;

    protected KeyGeneratorBase( String theAlgorithm, int theDefaultKeyBitLength ) {
        this.algorithm = theAlgorithm;
        this.keyBitLength = theDefaultKeyBitLength;
    }

    /**
     * @return true if the key must not be used.
     */
    protected abstract boolean isWeak( byte[] keyToCheckForWeakness );

    /**
     * @return true if keys of this many bits can be generated.
     */
    protected abstract boolean isValidSize( int theKeyBitLength );

    /**
     * @return the number of key bytes that hold a key of the given bit length.
     */
    protected int getKeyByteLength( int theKeyBitLength ) {
        // Rounds up to whole bytes, e.g. 56 bits give 7 bytes and 168 bits give 21.
        return ( theKeyBitLength + 7 ) / 8;
    }

    /**
     * Adjusts freshly drawn key bytes, such as parity bits. Does nothing by default.
     */
    protected void adjustKey( byte[] key ) {
    }

    @Override
    protected void engineInit( SecureRandom theRandom ) {
        // Keeps the key size chosen earlier, or the default.
        this.random = theRandom;
    }

    @Override
    protected void engineInit( AlgorithmParameterSpec params, SecureRandom theRandom )
    throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException( "The " + this.algorithm
            + " key generator does not use parameters." );
    }

    @Override
    protected void engineInit( int theKeyBitLength, SecureRandom theRandom ) {
        if ( !isValidSize( theKeyBitLength ) ) {
            // An unsupported size is rejected before anything changes, so the previous size and
            // random stay.
            throw new InvalidParameterException( "The " + this.algorithm + " key generator does not support "
                + theKeyBitLength + " bit keys." );
        }
        this.keyBitLength = theKeyBitLength;
        this.random = theRandom;
    }

    @Override
    protected SecretKey engineGenerateKey() {
        final SecureRandom source = ( this.random != null ) ? this.random : Providers.getSecureRandom();
        final byte[] key = new byte[getKeyByteLength( this.keyBitLength )];
        do {
            // Each retry draws a fresh key into the same array.
            source.nextBytes( key );
            // adjustKey runs before isWeak, so the key that is checked is the key that is
            // returned.
            adjustKey( key );
        } while ( isWeak( key ) );
        return new RawSecretKey( this.algorithm, key );
    }
}
