package au.gov.briravik.common.utils;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * <p/>
 * An OutputStream that ASN1OutputStream writes to as it is, without wrapping it in a buffer.
 */
public class RecordingOutputStream extends FilterOutputStream {
	public RecordingOutputStream(OutputStream out) {
		// Writes go straight to the wrapped stream; this class adds no buffering.
		super(out);
	}
}
