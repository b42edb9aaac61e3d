package au.gov.briravik.common.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * <p/>
 * An InputStream that ASN1InputStream reads from as it is, without wrapping it in a buffer.
 */
public class RecordingInputStream extends FilterInputStream {
	public RecordingInputStream(InputStream in) {
		// Reads go straight to the wrapped stream; this class adds no buffering.
		super(in);
	}
}
