/*
 * Writes bytes one at a time to a native handle. The closed flag makes close run once and makes
 * flush and write throw afterwards.
 */
package au.gov.briravik.common.net;

import java.io.IOException;
import java.io.OutputStream;

/**
* Output stream that writes to a native handle.
*/
public class NETOutputStream extends OutputStream
{
	private int handle;
	private boolean closed;

	public NETOutputStream(int aHandle)
	{
		super();
		handle = aHandle;
		closed = false;
	}

	public void close() throws IOException
	{
		// If the native close throws, closed stays false and the handle can be closed again.
		if (!closed)
		{
			close(handle);
			closed = true;
		}
	}

	public void flush() throws IOException
	{
		if (closed)
		{
			throw new IOException("NETOutputStream::flush() - The stream has been closed.");
		}
		flush(handle);
	}

	public void write(int data) throws IOException
	{
		// The check is repeated here and in flush because either may be called after close.
		if (closed)
		{
			throw new IOException("NETOutputStream::write(int) - The stream has been closed.");
		}
		// The full int goes to native code; the inherited write(byte[]) methods call this once per
		// byte.
		write(handle, data);
	}

	private native void close(int handle) throws IOException;

	private native void flush(int handle) throws IOException;

	private native void write(int handle, int data) throws IOException;
}
