package au.gov.briravik.common.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * <p/>
 * This is used for making a RandomAccessFile look like an OutputStream.
 */
class RandomAccessOutputStream extends OutputStream {
	/* The file */
	private final RandomAccessFile file;

	/**
	 * Constructs new <code>RandomAccessOutputStream</code> on the specified
	 * <code>file</code>.
	 */
	public RandomAccessOutputStream(RandomAccessFile file) {
		this.file = file;
	}

	/** Do nothing. */
	public void close() throws IOException {
		// Do not close underlying file
	}

	/** Do nothing. */
	public void flush() throws IOException {
		/* we don't buffer */
	}

	/** Just write the byte specified by <code>b</code> to this file. */
	public void write(int b) throws IOException {
		// Writes overwrite bytes at the shared position and never shorten the file. Any old tail
		// beyond the written data stays unless the file is truncated.
		this.file.write(b);
	}

	/** Write all of <code>data</code> to this file. */
	public void write(byte[] data) throws IOException {
		// Writing past the current end extends the file.
		this.file.write(data);
	}

	/**
	 * Write specified region of <code>data</code> to this file.
	 * 
	 * @param data
	 *            contains bytes to write.
	 * @param offset
	 *            first byte to write.
	 * @param length
	 *            number of bytes to write.
	 */
	public void write(byte[] data, int offset, int length) throws IOException {
		// As with write(int), only the low 8 bits of each value reach the file.
		this.file.write(data, offset, length);
	}
}
