package au.gov.briravik.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * An input stream that yields only the bytes lying between a start marker
 * and an end marker in the underlying stream, for example the Base64 text
 * between "-----BEGIN CERTIFICATE-----" and "-----END CERTIFICATE-----".
 * Anything before the start marker is skipped; the stream ends at the end
 * marker (or at the end of the underlying stream), and the underlying stream
 * is not read past the end marker. Nothing is yielded if the start marker is
 * never found.
 */
public class DelimiterInputStream extends InputStream {
	private final InputStream in;
	private final byte[] start;
	private final byte[] end;
	/*
	 * Bytes read ahead while looking for the end marker.
	 */
	private final byte[] window;
	private int windowLength = 0;
	private boolean started = false;
	private boolean finished = false;

	/**
	 * @param in the underlying stream.
	 * @param start the marker after which the data begins.
	 * @param end the marker at which the data ends.
	 */
	public DelimiterInputStream(InputStream in, String start, String end) {
		this.in = in;
		// ISO-8859-1 turns each character below 256 into one byte, so the markers compare byte for
		// byte with the stream.
		this.start = start.getBytes(StandardCharsets.ISO_8859_1);
		this.end = end.getBytes(StandardCharsets.ISO_8859_1);
		// The window holds the start marker while searching and the end marker while reading, so
		// it needs the longer of the two.
		this.window = new byte[Math.max(this.start.length, this.end.length)];
	}

	public int read() throws IOException {
		if (this.finished) {
			return -1;
		}
		if (!this.started) {
			if (!skipPast(this.start)) {
				this.finished = true;
				return -1;
			}
			this.started = true;
		}

		// Fill the window so that it holds as many bytes as the end marker.
		while (this.windowLength < this.end.length) {
			int b = this.in.read();
			if (b == -1) {
				break;
			}
			this.window[this.windowLength++] = (byte) b;
		}
		// A window shorter than the end marker means the stream ended; those bytes are still
		// returned. An empty end marker yields nothing.
		if (this.windowLength == 0 || endsWith(this.end)) {
			this.finished = true;
			return -1;
		}
		// Masked so bytes 0x80 to 0xFF come back as 128 to 255, never as -1.
		int b = this.window[0] & 0xff;
		this.windowLength--;
		System.arraycopy(this.window, 1, this.window, 0, this.windowLength);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int count = 0;
		while (count < len) {
			int c = read();
			if (c == -1) {
				break;
			}
			b[off + count++] = (byte) c;
		}
		// -1 only when no byte was read, as InputStream requires.
		return count == 0 ? -1 : count;
	}

	public void close() throws IOException {
		this.in.close();
	}

	/*
	 * Reads the underlying stream up to and including the marker; returns
	 * false if the stream ends first.
	 */
	private boolean skipPast(byte[] marker) throws IOException {
		this.windowLength = 0;
		while (!endsWith(marker)) {
			int b = this.in.read();
			if (b == -1) {
				return false;
			}
			// Keeps only the last marker.length bytes, dropping the oldest.
			if (this.windowLength == marker.length) {
				this.windowLength--;
				System.arraycopy(this.window, 1, this.window, 0, this.windowLength);
			}
			this.window[this.windowLength++] = (byte) b;
		}
		// Emptied so the start marker itself is never returned as data.
		this.windowLength = 0;
		return true;
	}

	/*
	 * Whether the window holds exactly the marker.
	 */
	private boolean endsWith(byte[] marker) {
		if (this.windowLength != marker.length) {
			return false;
		}
		for (int i = 0; i < marker.length; i++) {
			if (this.window[i] != marker[i]) {
				return false;
			}
		}
		return true;
	}
}
