package au.gov.briravik.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p/>
 * An OutputStream that keeps a copy of the bytes written through it.
 */
public class RecordingOutputStream extends FilterOutputStream {
	private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();

	public RecordingOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		this.out.write(b);
		this.recorded.write(b);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		this.out.write(buffer, offset, length);
		this.recorded.write(buffer, offset, length);
	}

	/** @return a copy of the bytes written so far. */
	public byte[] getRecording() {
		return this.recorded.toByteArray();
	}
}
