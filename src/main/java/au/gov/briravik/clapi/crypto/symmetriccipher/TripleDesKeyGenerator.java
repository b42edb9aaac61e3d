/*
 * Produces 24 byte Triple DES keys through KeyGeneratorBase. Sizes of 168 or 192 bits are
 * accepted, and adjustKey gives every byte odd parity. isWeak rejects a key with a weak DES part
 * or with equal neighbouring parts.
 */
package au.gov.briravik.clapi.crypto.symmetriccipher;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.spec.DESKeySpec;

public final class TripleDesKeyGenerator
extends KeyGeneratorBase    {

    public TripleDesKeyGenerator() {
        super( "3DES", 168 );
    }

    @Override
    protected boolean isWeak( byte[] keyToCheckForWeakness ) {
        try {
            for ( int i = 0; i < 24; i += 8 ) {
                // Checks the three 8 byte DES keys at offsets 0, 8 and 16. A key too short for an
                // offset makes DESKeySpec throw, and that also counts as weak.
                if ( DESKeySpec.isWeak( keyToCheckForWeakness, i ) ) {
                    return true;
                }
            }
        } catch ( InvalidKeyException e ) {
            return true;
        }
        // Equal neighbouring DES keys reduce Triple DES to single DES.
        return Arrays.equals( keyToCheckForWeakness, 0, 8, keyToCheckForWeakness, 8, 16 )
            || Arrays.equals( keyToCheckForWeakness, 8, 16, keyToCheckForWeakness, 16, 24 );
    }

    @Override
    protected boolean isValidSize( int theKeyBitLength ) {

        // 168 key bits, or 192 counting the parity bits.
        return theKeyBitLength == 168 || theKeyBitLength == 192;
    }

    @Override
    protected int getKeyByteLength( int theKeyBitLength ) {
        return 24;
    }

    @Override
    protected void adjustKey( byte[] key ) {
        // Set odd parity in every byte.
        for ( int i = 0; i < key.length; i++ ) {
            int b = key[i] & 0xFE;
            // The low bit becomes 1 when the upper seven bits hold an even number of ones, so 0x00
            // becomes 0x01 and 0x03 becomes 0x02.
            key[i] = (byte) ( b | ( ( Integer.bitCount( b ) & 1 ) ^ 1 ) );
        }
    }
}
