/*
 * Padding scheme that extends input to the next block boundary using bytes that each hold the pad
 * count, and strips as many bytes as the last byte says.
 */
package au.gov.briravik.clapi.crypto.symmetriccipher;

import javax.crypto.IllegalBlockSizeException;

final class PKCS7Padding extends Padding
{

    PKCS7Padding(CipherMode cipher)
    {
        super(cipher);
    }

    final byte[] pad(byte[] buffer, int length) throws IllegalBlockSizeException
    {
        if (buffer == null)
        {
            buffer = new byte[0];
        }
        int unusedBlockBytes = getPadLength(length);
        byte[] b = new byte[unusedBlockBytes + length];
        System.arraycopy(buffer, 0, b, 0, length);
        for (int i = 0; i < unusedBlockBytes; i++)
        {
            // Every pad byte holds the pad count, which is what unpad reads back from the final
            // byte.
            b[length + i] = (byte) unusedBlockBytes;
        }
        return b;
    }

    final int unpad(byte[] block, int offset, int length)
    {
        // Example: a 16-byte block ending in 0x04 yields 12 data bytes.
        return length - block[offset + length - 1];
    }

    final int getPadLength(int bufferLength)
    {
        int blockSize = getBlockSize();
        // With block size 16, 5 bytes buffered and 7 new, 12 % 16 is 12 and 4 pad bytes are added;
        // an aligned total gives a full extra block of 16.
        return blockSize - (bufferLength + getBufferedLength()) % blockSize;
    }
}
