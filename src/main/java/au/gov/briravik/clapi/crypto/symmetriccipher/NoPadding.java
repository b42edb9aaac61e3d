/*
 * Padding scheme that adds and removes nothing: pad returns a copy of the first length bytes,
 * unpad returns the length unchanged, and getPadLength is always 0.
 */
package au.gov.briravik.clapi.crypto.symmetriccipher;

import javax.crypto.IllegalBlockSizeException;

final class NoPadding extends Padding
{
    private final boolean allowUnaligned;

    NoPadding(CipherMode cipher)
    {
        super(cipher);
        // Whole-block alignment is enforced only for modes that use an IV.
        allowUnaligned = cipher.usesIV();
    }

    final byte[] pad(byte[] buffer, int length) throws IllegalBlockSizeException
    {
        if (buffer == null)
        {
            buffer = new byte[0];
        }
        // With block size 8, 3 bytes buffered and 5 new, 8 % 8 is 0 and the data is accepted; with
        // 6 new, 9 % 8 is 1, which throws in IV modes. A null buffer becomes empty, so length must
        // then be 0.
        if ((getBufferedLength() + length) % getBlockSize() == 0 || !allowUnaligned)
        {
            byte[] b = new byte[length];
            System.arraycopy(buffer, 0, b, 0, length);
            return b;
        } else
        {
            throw new IllegalBlockSizeException("Input buffer not a multiple of BlockSize");
        }
    }

    final int unpad(byte[] block, int offset, int length)
    {
        return length;
    }

    final int getPadLength(int bufferLength)
    {
        return 0;
    }
}
