/*
 * Performs one-block encryption or decryption for a cipher core by delegating to the JDK's SunJCE
 * cipher for the algorithm in ECB mode without padding. init must run before crypt. It creates the
 * JCE Cipher on first use, reuses it on later calls, and sets the direction and key each time.
 */
package au.gov.briravik.clapi.crypto.symmetriccipher;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * <p>The single block transform of a cipher core, done by the JDK's own ("SunJCE")
 * implementation of the algorithm in ECB mode without padding.</p>
 */
final class JceBlockCore
{
    private static final String JDK_PROVIDER = "SunJCE";

    private final String algorithm;
    private Cipher cipher = null;

    JceBlockCore( final String theAlgorithm ) {
        this.algorithm = theAlgorithm;
    }

    void init( final SecretKey key, final AlgorithmParameterSpec params, final boolean encrypting )
    throws InvalidKeyException {
        try {
            if ( this.cipher == null ) {
                // ECB without padding makes each one-block update return exactly that block
                // transformed, with no chaining between calls.
                this.cipher = Cipher.getInstance( this.algorithm + "/ECB/NoPadding", JDK_PROVIDER );
            }
            this.cipher.init( encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, params );
        } catch ( InvalidKeyException e ) {
            throw e;
        } catch ( GeneralSecurityException e ) {
            throw new InvalidKeyException( "The " + this.algorithm + " cipher core could not be initialised: "
                + e.getMessage(), e );
        }
    }

    void crypt( final byte[] in, final int inOffset, final byte[] out, final int outOffset, final int blockSize ) {
        if ( this.cipher == null ) {
            throw new IllegalStateException( "The " + this.algorithm + " cipher core is not initialised." );
        }
        try {
            // blockSize is the caller's block length; the result is written directly into out at
            // outOffset.
            this.cipher.update( in, inOffset, blockSize, out, outOffset );
        } catch ( GeneralSecurityException e ) {
            throw new IllegalStateException( e.getMessage() );
        }
    }
}
