/*
 * Adapts AES to BlockCipher: the superclass gets a 16 byte block size, coreInit checks the key and
 * sets up a JceBlockCore, and each coreCrypt call hands that core one 16 byte block at the given
 * offsets.
 */
package au.gov.briravik.clapi.crypto.symmetriccipher;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * <p>The Rijndael (AES) block cipher, 16 byte blocks, with 128, 192 or 256 bit keys.</p>
 */
public final class Rijndael
extends BlockCipher
{
    private final JceBlockCore core = new JceBlockCore( "AES" );

    public Rijndael() {
        super( 16 );
    }

    void coreInit( final Key theKey, final boolean isEncrypting ) throws InvalidKeyException {
        final byte[] keyBytes = theKey.getEncoded();
        // Only encodings of exactly 16, 24 or 32 bytes pass, and a key whose getEncoded returns
        // null is rejected as well.
        if ( keyBytes == null || ( keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32 ) ) {
            throw new InvalidKeyException( "AES needs a 128, 192 or 256 bit key." );
        }
        this.core.init( new SecretKeySpec( keyBytes, "AES" ), null, isEncrypting );
    }

    void coreCrypt( final byte[] in, final int inOffset, final byte[] out, final int outOffset ) {
        this.core.crypt( in, inOffset, out, outOffset, 16 );
    }
}
