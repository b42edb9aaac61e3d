package au.gov.briravik.clapi.crypto.symmetriccipher;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>The RC2 block cipher (RFC 2268), 8 byte blocks, with keys of 5 to 128 bytes. The
 * effective key bits come from an RC2ParameterSpec (40 for the RC2-40 of legacy PKCS#12 files).</p>
 */
public final class Rc2
extends BlockCipher
{
    private final JceBlockCore core = new JceBlockCore( "RC2" );

    public Rc2() {
        super( 8 );
    }

    void coreInit( final Key theKey, final boolean isEncrypting ) throws InvalidKeyException {
        final byte[] keyBytes = theKey.getEncoded();
        // A null encoding is refused too, so the JCE core only ever sees 5 to 128 byte keys.
        if ( keyBytes == null || keyBytes.length < 5 || keyBytes.length > 128 ) {
            throw new InvalidKeyException( "RC2 needs a key of 5 to 128 bytes." );
        }
        // With no effective key bits set (zero or less), no RC2ParameterSpec is passed.
        this.core.init( new SecretKeySpec( keyBytes, "RC2" ),
                        this.effectiveKeyBits > 0 ? new RC2ParameterSpec( this.effectiveKeyBits ) : null,
                        isEncrypting );
    }

    void coreCrypt( final byte[] in, final int inOffset, final byte[] out, final int outOffset ) {
        this.core.crypt( in, inOffset, out, outOffset, 8 );
    }
}
