/*
 * Holds an operating-system lock over a whole file while an instance lives, opening it read-only
 * under a shared lock or read-write under an exclusive one. Reads and writes go through streams
 * that wrap the single RandomAccessFile and so share its file pointer. A shared hold can be
 * upgraded with reopenForWrite, and releaseAndClose must be called to free both the lock and the
 * file.
 */
package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;

/**
 * A class for holding lockable files. It prevents another process from
 * accessing the file and facilitates access from a JVM independent process
 */
public class LockedFile {
	private RandomAccessFile raf;
	private java.nio.channels.FileLock lock;
	public boolean shared;
	private File file = null;

	public LockedFile(File file, boolean shared) throws FileNotFoundException, IOException {
		this.shared = shared;
		this.file = file;
		// The open mode must match the lock kind: a FileChannel shared lock needs a readable
		// channel, an exclusive lock a writable one.
		if (this.shared) {
			this.raf = new RandomAccessFile(this.file, "r");
		} else {
			this.raf = new RandomAccessFile(this.file, "rw");
		}

		// Locking from 0 to Long.MAX_VALUE covers the file even as it grows, and lock blocks until
		// no conflicting lock is held.
		this.lock = this.raf.getChannel().lock(0, Long.MAX_VALUE, this.shared);
	}

	public InputStream getInputStream() throws IOException {
		this.raf.seek(0);
		return new RandomAccessInputStream(this.raf);
	}

	public OutputStream getOutputStream() throws IOException {
		this.raf.seek(0);
		return new RandomAccessOutputStream(this.raf);
	}

	public void releaseAndClose() {
		try {
			// The close sits in finally so the file is closed even when releasing the lock fails;
			// failures are logged, not thrown.
			try {
				this.lock.release();
			} catch (java.nio.channels.ClosedChannelException e) {
				String message = "Could not release the file lock from the file: "
						+ this.raf.toString() + " because the stream was already closed.";
				Logs.log(CsiLogCategory.LOCK_ALREADY_CLOSED, message);
			} catch (IOException ioe) {
				String message = "Could not release the file lock from the file: "
						+ this.raf.toString();
				Logs.log(CsiLogCategory.LOCK_RELEASE_FAILED, message, ioe);
			}
		} finally {
			try {
				this.raf.close();
			} catch (IOException ioe) {
				String message = "Could not close the file: " + this.raf.toString();
				Logs.log(CsiLogCategory.FILE_CLOSE_FAILED, message, ioe);
			}
		}
	}

	public synchronized void truncate() {
		try {
			// On a file opened in shared, read-only mode this fails and the failure is only
			// logged.
			raf.setLength(0);
		} catch (IOException ioe) {
			Logs.log(CsiLogCategory.FILE_TRUNCATE_FAILED, "Couldn't set randomAccessFile to zero length ", ioe);
		}
	}

	public synchronized void reopenForWrite() throws IOException, FileNotFoundException {
		// Does nothing when the lock is already exclusive. Closing the channel drops the shared
		// lock, and shared is cleared first so the new lock is exclusive.
		if (this.shared) {
			this.shared = false;
			this.raf.getChannel().close();
			this.raf = new RandomAccessFile(this.file, "rw");

			this.lock = this.raf.getChannel().lock(0, Long.MAX_VALUE, this.shared);
		}
	}
}
