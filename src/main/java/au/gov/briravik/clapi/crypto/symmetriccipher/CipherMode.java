/*
 * Defines the shared shape of a block cipher mode. createMode picks the concrete mode by name,
 * init records the direction and hands the key and parameters to the subclass, and the final
 * wrappers forward each call to an abstract hook the subclass implements. Subclasses share the
 * engine, blockSize and bufferPos, and init must run before processBytes so that the direction and
 * IV are set.
 */
package au.gov.briravik.clapi.crypto.symmetriccipher;

import au.gov.briravik.clapi.crypto.prng.CsiSecureRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

abstract class CipherMode {

    // fields for block cipher
    protected final BlockCipher engine;
    protected  boolean encrypting;
    public final int blockSize;
    /**
     * Number of input bytes a subclass holds for an unfinished block; CbcMode resets it to 0 after
     * each full block, so between calls it stays below blockSize.
     */
    public int bufferPos;

    CipherMode(final BlockCipher theBlockCipher) {
        this.engine = theBlockCipher;
        // Taken from the cipher so that subclass buffers and IVs are sized to one block.
        this.blockSize = theBlockCipher.blockSize;
    }

    // Class Methods.
    static CipherMode createMode(final String theModeName, final BlockCipher theBlockCipher)
    throws NoSuchAlgorithmException {
        // Code
        CipherMode aMode = null;

        // Check which mode to create, only CBC right now
        if ( theModeName.equalsIgnoreCase( "CBC" ) ) {
            // The match ignores case, so "cbc" also yields CbcMode; any other name throws.
            aMode = new CbcMode( theBlockCipher );
        } else {
            throw new NoSuchAlgorithmException(
                "Mode (" + theModeName + ") not available."
                );
        }
         return aMode;
    }

	/**
	 * The direction is stored before initMode runs because CbcMode.processData later reads this
	 * field to choose between its encrypt and decrypt loops.
	 */
	final void  init( final boolean encrypting,
                   final Key theKey,
                   final AlgorithmParameterSpec parms,
                   final SecureRandom random )
    throws InvalidKeyException, InvalidAlgorithmParameterException {
	    // copy these over
        this.encrypting = encrypting;

        // and let the mode initialize
        initMode( encrypting, theKey, parms, random );
    }

    final byte[] getIV2() {
        return readIV();
    }

    final AlgorithmParameterSpec getParameters() {
        return createParameterSpec();
    }

    /**
     * Counts only whole blocks. For example, with blockSize 16, bufferPos 5 and 30 input bytes, (5
     * + 30) / 16 = 2 blocks gives 32, and 3 bytes stay buffered.
     */
    final int   getOutputSize( final int theInputSize ) {
        return getUpdateSize( theInputSize );
    }

    final int   processBytes( final byte[] theInput,
                            final int       inputOffset,
                            final int       inputLength,
                            final byte[]    output,
                            final int       outputOffset )
    {
        return processData( theInput, inputOffset, inputLength, output, outputOffset );
    }

    abstract int   getUpdateSize( final int theInputSize );
    abstract void  initMode( final boolean encrypting,
                   final Key theKey,
                   final AlgorithmParameterSpec parms,
                   final SecureRandom random )
    throws InvalidKeyException, InvalidAlgorithmParameterException;
    abstract int     processData( final byte[] theInput,
                                  final int       inputOffset,
                                  final int       inputLength,
                                  final byte[]    output,
                                  final int       outputOffset);

    abstract byte[]  readIV();

    abstract AlgorithmParameterSpec createParameterSpec();

    abstract boolean usesIV();

    // Protected Methods.
    protected final byte[] randomIV () {
        // Constants
        final CsiSecureRandom aProdSecureRandom = new CsiSecureRandom();

        // Code
        byte[] aNewIV = new byte[this.blockSize];

        // Fill the IV with random bytes.
        aProdSecureRandom.nextBytes( aNewIV );

        return aNewIV;
    }
}
