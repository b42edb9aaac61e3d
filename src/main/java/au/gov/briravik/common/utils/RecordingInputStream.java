package au.gov.briravik.common.utils;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * <p/>
 * An InputStream that keeps a copy of the bytes read from it.  Marks are
 * supported: a reset also drops the bytes recorded since the mark.
 */
public class RecordingInputStream extends FilterInputStream {
	private byte[] recorded = new byte[256];
	private int count = 0;
	private int markedCount = 0;

	public RecordingInputStream(InputStream in) {
		super(in.markSupported() ? in : new BufferedInputStream(in));
	}

	public int read() throws IOException {
		final int b = super.read();
		if (b != -1) {
			record(new byte[] { (byte) b }, 0, 1);
		}
		return b;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		final int n = super.read(buffer, offset, length);
		if (n > 0) {
			record(buffer, offset, n);
		}
		return n;
	}

	/** Skipped bytes are read, so that they are recorded too. */
	public long skip(long n) throws IOException {
		final byte[] buffer = new byte[(int) Math.min(n, 4096)];
		long skipped = 0;
		int read;
		while (skipped < n && (read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped))) > 0) {
			skipped += read;
		}
		return skipped;
	}

	public synchronized void mark(int readLimit) {
		super.mark(readLimit);
		this.markedCount = this.count;
	}

	public synchronized void reset() throws IOException {
		super.reset();
		this.count = this.markedCount;
	}

	/** @return a copy of the bytes read so far. */
	public byte[] getRecording() {
		return Arrays.copyOf(this.recorded, this.count);
	}

	private void record(byte[] buffer, int offset, int length) {
		if (this.count + length > this.recorded.length) {
			this.recorded = Arrays.copyOf(this.recorded, Math.max(this.recorded.length * 2, this.count + length));
		}
		System.arraycopy(buffer, offset, this.recorded, this.count, length);
		this.count += length;
	}
}
