/*
 * Reads bytes one at a time from a native handle. Only read and close are supported: available,
 * reset and skip throw IOException, mark throws UnsupportedOperationException, and markSupported
 * is false. The closed flag makes close run once and blocks reads after it.
 */
package au.gov.briravik.common.net;

import java.io.IOException;
import java.io.InputStream;

/**
* Input stream that reads from a native handle.
*/
public class NETInputStream extends InputStream
{
	public NETInputStream(int aHandle)
	{
		super();
		handle = aHandle;
		closed = false;
	}

	public int available() throws IOException
	{
		throw new IOException("NETInputStream::available() - Operation not supported !");
	}

	public void close() throws IOException
	{
		// closed is set only after the native close returns, so if that close throws, a later
		// close tries again.
		if (!closed)
		{
			close(handle);
			closed = true;
		}
	}

	public boolean markSupported()
	{
		return false;
	}

	public int read() throws IOException
	{
		if (closed)
		{
			throw new IOException("NETInputStream::read() - The stream has been closed.");
		}
		// The inherited bulk read methods call this once per byte, so each byte is a separate
		// native call.
		return read(handle);
	}

	public synchronized void reset() throws IOException
	{
		throw new IOException("NETInputStream::reset() - Operation not supported !");
	}

	public synchronized void mark(int limit)
	{
		// Unchecked because mark cannot declare IOException; markSupported already reports false.
		throw new UnsupportedOperationException("NETInputStream::mark(int)");
	}

	public long skip(long count) throws IOException
	{
		throw new IOException("NETInputStream::skip(long) - Operation not supported !");
	}

	private native void close(int handle) throws IOException;

	private native int read(int handle) throws IOException;

	private int handle;
	private boolean closed;
}
