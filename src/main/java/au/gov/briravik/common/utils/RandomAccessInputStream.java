package au.gov.briravik.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * <p/>
 * This is used for making a RandomAccessFile look like an InputStream
 */
class RandomAccessInputStream extends InputStream {
	/* The file */
	private final RandomAccessFile file;

	/**
	 * Constructs new <code>RandomAccessInputStream</code> on the specified
	 * <code>file</code>.
	 */
	public RandomAccessInputStream(RandomAccessFile file) {
		this.file = file;
	}

	/** Read byte from stream, treating each byte as unsigned. */
	public int read() throws IOException {
		// Reads from the file's current position, which any other stream on the same file also
		// moves.
		return this.file.read();
	}

	/**
	 * Always returns 0. Note that data may be available without blocking,
	 * though.
	 * 
	 * @see InputStream#available()
	 */
	public int available() throws IOException {
		// InputStream allows 0 here, so callers must not read it as end of file.
		return 0;
	}

	/** Do nothing. */
	public void close() throws IOException {
		// Do not close underlying file
	}

	/** Do nothing. */
	public synchronized void mark(int readAheadLimit) {
		// Marking not supported
	}

	/** Return <code>false</code>, marking not supported. */
	public boolean markSupported() {
		return false;
	}

	/** Read up to <code>data.length</code> bytes into <code>data</code> array. */
	public int read(byte[] data) throws IOException {
		// Returns -1 at end of file, as InputStream requires.
		return this.file.read(data);
	}

	/**
	 * Read specified portion of file.
	 * 
	 * @param data
	 *            byte[] buffer to receive read bytes
	 * @param offset
	 *            position in <code>data</code> of the first byte read
	 * @param length
	 *            number of bytes to read
	 * @return the number of bytes actually read or -1 if EOF reached.
	 * 
	 * @see InputStream#read(byte[], int, int)
	 */
	public int read(byte[] data, int offset, int length) throws IOException {
		return this.file.read(data, offset, length);
	}

	/** Skip bytes in input. */
	public long skip(long count) throws IOException {
		// count is narrowed to int, so values above Integer.MAX_VALUE wrap around. A negative
		// count skips nothing, and skipBytes never moves past end of file.
		return this.file.skipBytes((int) count);
	}
}
