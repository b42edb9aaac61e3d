/*
 * Implements a JCE cipher engine that turns a subclass's single-block transform into a cipher over
 * whole messages. Chaining is delegated to a CipherMode object, and padding to a Padding object
 * built over that mode. Init stores the key, IV and random source and starts the mode. Update
 * feeds blocks through the mode; while decrypting with padding, it holds back the final block.
 * doFinal either pads the input or checks and strips the padding, then restarts the mode from the
 * stored init state. Output sizes depend on the block size, the held bytes and the mode's buffered
 * count together.
 */
package au.gov.briravik.clapi.crypto.symmetriccipher;

import au.gov.briravik.common.utils.Providers;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * <p>Base class of the CSI symmetric block ciphers. The cipher core of a subclass
 * encrypts or decrypts single blocks; this class adds the mode (CBC) and the padding
 * (PKCS#5/PKCS#7 by default, or none).</p>
 */
public abstract class BlockCipher extends CipherSpi
{
    // The block size in bytes.
    final int blockSize;

    // The RC2 effective key bits from the parameters, 0 if none were given.
    int effectiveKeyBits = 0;

    /**
     * The name is kept so that a padding change can rebuild a mode of the same name.
     */
    private String modeName = "CBC";
    /**
     * Decides whether createMode wraps the mode in PKCS7Padding or NoPadding, and whether
     * decryption withholds its last block.
     */
    private boolean usePadding = true;
    private CipherMode mode;
    private Padding padding;

    // state of the current operation, kept to reset the cipher after doFinal
    private boolean encrypting;
    /**
     * Null until an init succeeds; update and doFinal refuse to run while it is null.
     */
    private Key key;
    private IvParameterSpec ivSpec;
    private SecureRandom random;

    // Input withheld from update() while decrypting with padding: the last block holds the padding.
    private byte[] held = new byte[0];

    protected BlockCipher( final int theBlockSize ) {
        this.blockSize = theBlockSize;
        // Builds the default CBC mode at once, so mode and padding are set from construction. A
        // failure is rethrown unchecked because the constructor declares no checked exception.
        try {
            createMode( this.modeName );
        } catch ( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e.getMessage() );
        }
    }

    /**
     * Initialises the cipher core with the key.
     */
    abstract void coreInit( Key theKey, boolean isEncrypting ) throws InvalidKeyException;

    /**
     * Encrypts or decrypts one block.
     */
    abstract void coreCrypt( byte[] in, int inOffset, byte[] out, int outOffset );

    private void createMode( final String theModeName ) throws NoSuchAlgorithmException {
        // Fields change only after CipherMode.createMode returns, so an unknown mode name leaves
        // the previous mode, padding and name in place.
        this.mode = CipherMode.createMode( theModeName, this );
        this.padding = this.usePadding ? (Padding) new PKCS7Padding( this.mode ) : new NoPadding( this.mode );
        this.modeName = theModeName;
    }

    protected void engineSetMode( final String theModeName ) throws NoSuchAlgorithmException {
        createMode( theModeName );
    }

    protected void engineSetPadding( final String thePadding ) throws NoSuchPaddingException {
        // The PKCS5 and PKCS7 names select the same padding.
        if ( thePadding.equalsIgnoreCase( "PKCS5Padding" ) || thePadding.equalsIgnoreCase( "PKCS7Padding" ) ) {
            this.usePadding = true;
        } else if ( thePadding.equalsIgnoreCase( "NoPadding" ) ) {
            this.usePadding = false;
        } else {
            throw new NoSuchPaddingException( "Padding (" + thePadding + ") not available." );
        }
        try {
            // The mode is rebuilt under the current name so that the new padding object wraps it.
            createMode( this.modeName );
        } catch ( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e.getMessage() );
        }
    }

    protected int engineGetBlockSize() {
        return this.blockSize;
    }

    protected int engineGetKeySize( final Key theKey ) throws InvalidKeyException {
        final byte[] encoded = theKey.getEncoded();
        if ( encoded == null ) {
            throw new InvalidKeyException( "The key has no encoding." );
        }
        // The size comes from the encoded length; for example, a 16-byte encoding gives 128 bits.
        return encoded.length * 8;
    }

    protected int engineGetOutputSize( final int inputLen ) {
        // Counts the withheld bytes and the bytes the mode still buffers, as well as the new
        // input.
        final int total = this.held.length + this.mode.bufferPos + inputLen;
        if ( this.usePadding && this.encrypting ) {
            // Padding adds at least one byte. With an 8-byte block, 13 bytes give 16 and 16 bytes
            // give 24. Every other case returns the total as an upper bound.
            return ( total / this.blockSize + 1 ) * this.blockSize;
        }
        return total;
    }

    protected byte[] engineGetIV() {
        return ( this.ivSpec == null ) ? null : this.ivSpec.getIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        // The IV is set only by init, so this returns null before any init. RC2 parameters are
        // built only when effective key bits were given.
        if ( this.ivSpec == null ) {
            return null;
        }
        try {
            if ( this.effectiveKeyBits > 0 ) {
                final AlgorithmParameters params = Providers.getAlgorithmParameters( "RC2" );
                params.init( new RC2ParameterSpec( this.effectiveKeyBits, this.ivSpec.getIV() ) );
                return params;
            }
            final AlgorithmParameters params = Providers.getAlgorithmParameters( "IV" );
            params.init( this.ivSpec );
            return params;
        } catch ( InvalidParameterSpecException e ) {
            throw new IllegalStateException( e.getMessage() );
        }
    }

    protected void engineInit( final int opmode, final Key theKey, final SecureRandom theRandom )
    throws InvalidKeyException {
        try {
            init( opmode, theKey, null, 0, theRandom );
        } catch ( InvalidAlgorithmParameterException e ) {
            // This form may throw only InvalidKeyException, so parameter failures are reported as
            // that type.
            throw new InvalidKeyException( e.getMessage() );
        }
    }

    protected void engineInit( final int opmode, final Key theKey, final AlgorithmParameterSpec params,
                               final SecureRandom theRandom )
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        if ( params == null ) {
            init( opmode, theKey, null, 0, theRandom );
        } else if ( params instanceof RC2ParameterSpec ) {
            final byte[] iv = ((RC2ParameterSpec) params).getIV();
            // An RC2 spec may carry no IV. The null then passes on, so init makes a random IV when
            // encrypting and rejects decryption.
            init( opmode, theKey, ( iv == null ) ? null : new IvParameterSpec( iv ),
                  ((RC2ParameterSpec) params).getEffectiveKeyBits(), theRandom );
        } else if ( params instanceof IvParameterSpec ) {
            init( opmode, theKey, (IvParameterSpec) params, 0, theRandom );
        } else {
            throw new InvalidAlgorithmParameterException( "Only IvParameterSpec and RC2ParameterSpec are accepted, not "
                + params.getClass().getName() );
        }
    }

    // Starts an operation; without an IV, encryption gets a random one.
    private void init( final int opmode, final Key theKey, IvParameterSpec iv, final int rc2Bits,
                       final SecureRandom theRandom )
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        if ( theKey == null ) {
            throw new InvalidKeyException( "The key is null." );
        }
        // WRAP_MODE counts as encrypting; every other mode, including UNWRAP_MODE, counts as
        // decrypting.
        final boolean isEncrypting = ( opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE );
        if ( iv == null ) {
            if ( !isEncrypting ) {
                throw new InvalidKeyException( "An IV is needed to initialise the cipher for decryption." );
            }
            // The random IV is one block long, drawn from the caller's random if one is given,
            // otherwise from the provider's shared source.
            final byte[] randomIv = new byte[this.blockSize];
            ( theRandom != null ? theRandom : Providers.getSecureRandom() ).nextBytes( randomIv );
            iv = new IvParameterSpec( randomIv );
        }
        // With an 8-byte block, for example, a 16-byte IV is rejected here, before any field
        // changes.
        if ( iv.getIV().length != this.blockSize ) {
            throw new InvalidAlgorithmParameterException( "Wrong IV length: must be " + this.blockSize + " bytes long." );
        }
        // The fields must be stored before reset, because reset passes them to the mode.
        this.encrypting = isEncrypting;
        this.effectiveKeyBits = rc2Bits;
        this.key = theKey;
        this.ivSpec = iv;
        this.random = theRandom;
        try {
            reset();
        } catch ( InvalidKeyException e ) {
            // Clearing the key leaves the cipher uninitialised, so later update and doFinal calls
            // fail.
            this.key = null;
            throw e;
        }
    }

    protected void engineInit( final int opmode, final Key theKey, final AlgorithmParameters params,
                               final SecureRandom theRandom )
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec spec = null;
        if ( params != null ) {
            try {
                // The RC2 form is tried first so that effective key bits are kept; a plain IV is
                // read only if that form is unavailable.
                spec = params.getParameterSpec( RC2ParameterSpec.class );
            } catch ( InvalidParameterSpecException e ) {
                try {
                    spec = params.getParameterSpec( IvParameterSpec.class );
                } catch ( InvalidParameterSpecException e2 ) {
                    throw new InvalidAlgorithmParameterException( "The parameters hold no IV: " + e2.getMessage() );
                }
            }
        }
        engineInit( opmode, theKey, spec, theRandom );
    }

    // Restarts the mode with the key and IV of the last init.
    private void reset() throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Drops any withheld decryption input, so the next message starts with none.
        this.held = new byte[0];
        this.mode.init( this.encrypting, this.key, this.ivSpec, this.random );
    }

    protected byte[] engineUpdate( final byte[] input, final int inputOffset, final int inputLen ) {
        if ( this.key == null ) {
            throw new IllegalStateException( "The cipher is not initialised." );
        }
        byte[] data = input;
        int offset = inputOffset;
        // A null input counts as empty, so concat copies nothing from it.
        int length = ( input == null ) ? 0 : inputLen;
        if ( this.usePadding && !this.encrypting ) {
            // keep the last (possibly padded) block for doFinal
            data = concat( this.held, input, inputOffset, length );
            offset = 0;
            // At least one byte is withheld, rounded up to whole blocks. With an 8-byte block and
            // nothing held, 20 bytes pass 16 and hold 4. An input of 16 bytes passes 8 and holds
            // the last 8, since that full block may be entirely padding.
            length = ( data.length == 0 ) ? 0 : ( ( data.length - 1 ) / this.blockSize ) * this.blockSize;
            this.held = new byte[data.length - length];
            System.arraycopy( data, length, this.held, 0, this.held.length );
        }
        // The mode sizes the output; trim then cuts it to the count actually written.
        final byte[] output = new byte[this.mode.getOutputSize( length )];
        final int count = this.mode.processBytes( data, offset, length, output, 0 );
        return trim( output, count );
    }

    protected int engineUpdate( final byte[] input, final int inputOffset, final int inputLen,
                                final byte[] output, final int outputOffset )
    throws ShortBufferException {
        return copyOut( engineUpdate( input, inputOffset, inputLen ), output, outputOffset );
    }

    protected byte[] engineDoFinal( final byte[] input, final int inputOffset, final int inputLen )
    throws IllegalBlockSizeException, BadPaddingException {
        if ( this.key == null ) {
            throw new IllegalStateException( "The cipher is not initialised." );
        }
        // Withheld bytes come first so that they are processed in order before the new input.
        byte[] data = concat( this.held, input, inputOffset, ( input == null ) ? 0 : inputLen );
        if ( this.encrypting ) {
            data = this.padding.pad( data, data.length );
        } else if ( ( this.mode.bufferPos + data.length ) % this.blockSize != 0 ) {
            throw new IllegalBlockSizeException( "Input length must be a multiple of " + this.blockSize
                + " when decrypting with a block cipher." );
        }
        byte[] output = new byte[this.mode.getOutputSize( data.length )];
        int count = this.mode.processBytes( data, 0, data.length, output, 0 );
        if ( !this.encrypting && this.usePadding ) {
            // The padding is checked on the decrypted bytes before unpad strips it.
            checkPadding( output, count );
            count = this.padding.unpad( output, 0, count );
        }
        try {
            // Restarting the mode from the stored key and IV lets the cipher run again without a
            // new init. A failure here becomes unchecked because doFinal cannot declare it.
            reset();
        } catch ( java.security.GeneralSecurityException e ) {
            throw new IllegalStateException( e.getMessage() );
        }
        return trim( output, count );
    }

    protected int engineDoFinal( final byte[] input, final int inputOffset, final int inputLen,
                                 final byte[] output, final int outputOffset )
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return copyOut( engineDoFinal( input, inputOffset, inputLen ), output, outputOffset );
    }

    // Checks the PKCS#7 padding of the last block: n bytes of value n, 1 <= n <= block size.
    private void checkPadding( final byte[] output, final int count ) throws BadPaddingException {
        // With an 8-byte block, a last block ending in three 0x03 bytes passes with padLength 3. A
        // last byte of 0 or 9 fails.
        if ( count < this.blockSize ) {
            throw new BadPaddingException( "The decrypted data holds no padded block." );
        }
        final int padLength = output[count - 1] & 0xFF;
        boolean valid = ( padLength >= 1 && padLength <= this.blockSize );
        for ( int i = 1; valid && i <= padLength; i++ ) {
            valid = ( output[count - i] == (byte) padLength );
        }
        if ( !valid ) {
            throw new BadPaddingException( "Given final block not properly padded." );
        }
    }

    /**
     * first must not be null; second is read only when length is positive, so it may be null for
     * empty input.
     */
    private static byte[] concat( final byte[] first, final byte[] second, final int offset, final int length ) {
        final byte[] result = new byte[first.length + length];
        System.arraycopy( first, 0, result, 0, first.length );
        if ( length > 0 ) {
            System.arraycopy( second, offset, result, first.length, length );
        }
        return result;
    }

    private static byte[] trim( final byte[] buffer, final int length ) {
        // Returns the same array when its length already matches, avoiding a copy.
        if ( buffer.length == length ) {
            return buffer;
        }
        final byte[] result = new byte[length];
        System.arraycopy( buffer, 0, result, 0, length );
        return result;
    }

    private static int copyOut( final byte[] result, final byte[] output, final int outputOffset )
    throws ShortBufferException {
        // A null buffer counts as too small; the exception names the number of bytes needed.
        if ( output == null || output.length - outputOffset < result.length ) {
            throw new ShortBufferException( "The output buffer needs " + result.length + " bytes." );
        }
        System.arraycopy( result, 0, output, outputOffset, result.length );
        return result.length;
    }
}
