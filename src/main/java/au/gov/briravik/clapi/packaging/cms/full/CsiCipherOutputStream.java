/*
 * Wraps an output stream so that every written byte passes through the cipher's update and
 * whatever it returns is written on. Close runs doFinal, writes that last block, then flushes and
 * closes the wrapped stream. Close must be called once writing ends, or the cipher's final output
 * never reaches the wrapped stream.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.crypto.symmetriccipher.AsymmetricWrapCipher;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

class CsiCipherOutputStream extends OutputStream {

    // ------------------------------------------------------------
    // Constructor 
    // ------------------------------------------------------------
    
    public CsiCipherOutputStream(final OutputStream outputStream, final AsymmetricWrapCipher cipherWrapper) {
        // bad arguments
        if (outputStream == null)
            throw new IllegalArgumentException(
                    "CsiCipherOutputStream(OutputStream,CipherWrapper)" +
                    " : OutputStream is null.");
        if (cipherWrapper == null)
            throw new IllegalArgumentException(
                    "CsiCipherOutputStream(OutputStream,CipherWrapper)" +
                    " : CipherWrapper is null.");

        this.out = outputStream;
        this.cipher = cipherWrapper;
    }

    
    /**
     * Cipher failures from doFinal are rethrown as IOException carrying only the original message,
     * so callers see one exception type.
     */
    public void close() throws IOException {
        try {
            final byte[] finalBlock = this.cipher.doFinal();
            this.out.write(finalBlock);
            this.out.flush();
            this.out.close();
        }
        catch (IllegalStateException e) {
            throw new IOException(e.getMessage());
        }
        catch (IllegalBlockSizeException e) {
            throw new IOException(e.getMessage());
        }
        catch (BadPaddingException e) {
            throw new IOException(e.getMessage());
        }
    }

    
    /**
     * Only the wrapped stream is flushed; the cipher is not asked to emit anything.
     */
    public void flush() throws IOException {
        this.out.flush();
    }

    
    /**
     * A single byte goes through the same update path as arrays, using a one-element array.
     */
    public void write(final int b) throws IOException {
        byte[] bs = new byte[1];
        bs[0] = (byte) b;
        this.write(bs);
    }

    
    public void write(final byte[] bs) throws IOException {
        this.write(bs, 0, bs.length);
    }

    
    /**
     * Each write is handed straight to update, and its result is written at once; nothing is
     * buffered here.
     */
    public void write(final byte[] bs, final int offset, final int length) throws IOException {
        final byte[] outBytes = this.cipher.update(bs, offset, length);
        this.out.write(outBytes);
    }

    // ------------------------------------------------------------

    private OutputStream out = null;
    private AsymmetricWrapCipher cipher = null;
}
