package au.gov.briravik.clapi.crypto.symmetriccipher;

import javax.crypto.IllegalBlockSizeException;

/**
 * Base class of the padding schemes applied to the last block of a block cipher.
 */
abstract class Padding
{
    /**
     * The mode is held, not copied, so the block size and buffered count are read live at each
     * call.
     */
    private final CipherMode mode;

    Padding(CipherMode mode)
    {
        this.mode = mode;
    }

    /**
     * @return the block size of the cipher mode.
     */
    final int getBlockSize()
    {
        return mode.blockSize;
    }

    /**
     * @return the number of bytes the cipher mode holds back for its next block.
     */
    final int getBufferedLength()
    {
        // The count of bytes already held back; pad and getPadLength add padding to these, not to
        // the full input.
        return mode.bufferPos;
    }

    /**
     * Pads the last input so that, with the buffered bytes, it fills whole blocks.
     */
    abstract byte[] pad(byte[] buffer, int length) throws IllegalBlockSizeException;

    /**
     * @return the length of the decrypted data without its padding.
     */
    abstract int unpad(byte[] block, int offset, int length);

    /**
     * @return the number of padding bytes needed after bufferLength input bytes.
     */
    abstract int getPadLength(int bufferLength);
}
