/*
 * Adapts Triple DES (DESede) to BlockCipher with an 8 byte block. coreInit widens a 16 byte key to
 * 24 bytes before setting up a JceBlockCore, and coreCrypt hands that core one 8 byte block.
 */
package au.gov.briravik.clapi.crypto.symmetriccipher;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * <p>The Triple DES (DESede) block cipher, 8 byte blocks, with 24 byte keys
 * (a 16 byte key is used as K1 K2 K1).</p>
 */
public final class TripleDes
extends BlockCipher
{
    private final JceBlockCore core = new JceBlockCore( "DESede" );

    public TripleDes() {
        super( 8 );
    }

    void coreInit( final Key theKey, final boolean isEncrypting ) throws InvalidKeyException {
        byte[] keyBytes = theKey.getEncoded();
        // Accepts exactly 16 bytes or at least 24. Lengths of 17 to 23 are rejected, and for
        // longer keys only the first 24 bytes are used.
        if ( keyBytes == null || ( keyBytes.length != 16 && keyBytes.length < 24 ) ) {
            throw new InvalidKeyException( "Triple DES needs a 16 or 24 byte key." );
        }
        final byte[] desedeKey = new byte[24];
        System.arraycopy( keyBytes, 0, desedeKey, 0, keyBytes.length == 16 ? 16 : 24 );
        // For a 16 byte key, K1 is copied into the last 8 bytes, so bytes 0-7 and 16-23 are equal.
        if ( keyBytes.length == 16 ) {
            System.arraycopy( keyBytes, 0, desedeKey, 16, 8 );
        }
        this.core.init( new SecretKeySpec( desedeKey, "DESede" ), null, isEncrypting );
    }

    void coreCrypt( final byte[] in, final int inOffset, final byte[] out, final int outOffset ) {
        this.core.crypt( in, inOffset, out, outOffset, 8 );
    }
}
