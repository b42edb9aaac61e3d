package au.gov.briravik.clapi.crypto.symmetriccipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * <p>Cipher Block Chaining Mode.
 *
 * <p>The IV is taken from the IvParameterSpec passed in at initialisation.
 * </p>
 *
 */
final class CbcMode extends CipherMode {

    // fields for CBC processing
    private byte[]  iv = null;
    /**
     * Holds the previous ciphertext block, or the IV before the first block. Encryption XORs it
     * into the plaintext before the cipher runs; decryption XORs it into the cipher output.
     */
    private final byte[] chainBlock;

    // field for block buffering
    private final byte[] buffer;

    // constructor
    CbcMode( final BlockCipher theBlockCipher ) {
        super( theBlockCipher );
        this.buffer = new byte[super.blockSize];
        this.chainBlock = new byte[super.blockSize];
    }

    /**
     * Counts only whole blocks from the buffered bytes plus the new input. For example, with
     * blockSize 16, bufferPos 5 and 30 new bytes, 35 / 16 = 2, so 32 is returned. The other 3
     * bytes stay buffered.
     */
    final int getUpdateSize( final int theInputSize ) {
        // allocate as many blocks as needed; may have extra space
        return (((this.bufferPos + theInputSize) / blockSize) * blockSize);
	}

	final void initMode( final boolean encrypting,
		      final Key theKey,
		      final AlgorithmParameterSpec parms,
		      final SecureRandom random )
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
		// If the parameters are not an IvParameterSpec, throw an exception
		if ( !(parms instanceof IvParameterSpec ) ) {
			// A null parms fails the instanceof test, so the getClass() call in this message
			// throws NullPointerException instead.
			throw new InvalidAlgorithmParameterException(
		    	   "ModeCbc.coreInit only accepts AlgorithmParameterSpec's of type IvParameterSpec. " +
		           "AlgorithmParameterSpec that was passed in was of the type " + parms.getClass().getName()
                );
		}

	    // Init engine: engage this cipher...
        this.engine.coreInit( theKey, encrypting );

		// set up the IV
	    if (encrypting) {
		    // get it from the parameters
		    this.iv = ((IvParameterSpec ) parms ).getIV();
			// Only the first blockSize bytes of the IV are copied, so longer IVs are cut down. An
			// IV shorter than blockSize makes arraycopy throw IndexOutOfBoundsException.
			System.arraycopy( this.iv, 0, this.chainBlock, 0, super.blockSize );
            // Clearing bufferPos drops any partial block left over from an earlier use of this
            // mode.
            this.bufferPos = 0;
		} else {
		    // get it from the parameters
		    this.iv = ((IvParameterSpec ) parms ).getIV();
			System.arraycopy( this.iv, 0, this.chainBlock, 0, super.blockSize );
            this.bufferPos = 0;
		}
	}

    int processData(final byte[]  theInput,
                                int     inputOffset,
                                int     inputLength,
                    final byte[]  output,
                                int     outputOffset)
    {
        int processedCount = 0; // count of processed bytes

        // encrypt loop
        if (super.encrypting) {
            int bufferSize;     // amount to copy

            // bufferSize is worked out again on every pass. It is smaller than a block only on the
            // first pass, when bytes are already buffered; after that bufferPos is 0.
            while (inputLength >= (bufferSize=super.blockSize - this.bufferPos) ) {
                // fill buffer
                for (int i = 0; i < bufferSize; i++) {
                    this.buffer[this.bufferPos++] = theInput[inputOffset++];
                }
                // xor the block with the chain buffer, and encrypt into output buffer
                for (int i = 0; i < super.blockSize; i++) {
                    this.buffer[i] ^= this.chainBlock[i];
                }
                // Writes one full block at outputOffset. The caller must size output from
                // getUpdateSize.
                super.engine.coreCrypt(this.buffer, 0, output, outputOffset);

                // the cipher block is the next chain buffer
                System.arraycopy(output, outputOffset, this.chainBlock, 0, super.blockSize);
                outputOffset += super.blockSize;

                inputLength -= bufferSize;        // update input length
                // Counts output bytes, which is a full block, not the bufferSize bytes taken from
                // input on this pass.
                processedCount += super.blockSize;  // update processed count
                this.bufferPos = 0;               // update buffer pointer
            }

            // buffer the rest of input data
            for (int i = 0; i < inputLength; i++) {
                // Fewer than blockSize bytes stay here for the next call. Nothing is written to
                // output for them.
                this.buffer[this.bufferPos++] = theInput[inputOffset++];
            }
        } else {
            int bufferSize;     // amount to copy

            // decrpyt loop
            while (inputLength >= (bufferSize=super.blockSize - this.bufferPos) ) {
                // fill buffer
                for (int i = 0; i < bufferSize; i++) {
                    this.buffer[this.bufferPos++] = theInput[inputOffset++];
                }

                // decrypt into output buffer
                super.engine.coreCrypt(this.buffer, 0, output, outputOffset);

                // xor output with chain buffer, the cipher block is the next chain buffer
                for (int i = 0; i < super.blockSize; i++) {
                    // In CBC decryption, the plaintext is the decrypted block XORed with the
                    // previous ciphertext.
                    output[outputOffset + i] ^= this.chainBlock[i];
                }
                // The next chain value comes from buffer because output now holds plaintext. This
                // must run after the XOR above, which still needs the old chain value.
                System.arraycopy(this.buffer, 0, this.chainBlock, 0, super.blockSize);
                inputLength -= bufferSize;       // update input length:
                outputOffset += super.blockSize;   // update output offset:
                processedCount += super.blockSize; // update processed count
                this.bufferPos = 0;                // update buffer pointer
            }

            // buffer the rest of input data
            for (int i = 0; i < inputLength; i++) {
                this.buffer[this.bufferPos++] = theInput[inputOffset++];
            }
        }

        // return count of proc'd bytes
        return processedCount;
    }

    /**
     * Returns the internal array itself, not a copy. It is null until initMode has run.
     */
    final byte[]  readIV() {
        // Extract our IV bytes
        return this.iv;
    }

    final AlgorithmParameterSpec createParameterSpec() {
        // iv is null only before initMode. In that case each call returns a new random IV.
        if (this.iv == null) {   // no IV yet, generate a random one
            return new IvParameterSpec( randomIV() );
        } else {
            return new IvParameterSpec( this.iv );
        }
    }

    final boolean usesIV() {
        return true;
    }
}
