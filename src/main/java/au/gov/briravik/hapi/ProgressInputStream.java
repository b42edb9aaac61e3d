package au.gov.briravik.hapi;

import au.gov.briravik.common.UserCancelledIOException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a simple InputStream wrapper class that reports the bytes read from its delegate to a progress dialog.
 * <p>
 * This class is similar in function to the ProgressOutputStream except it works in the reverse direction. When reading
 * a large amount of data, the user is kept informed that the data is being processed.
 * </p>
 *
 * @see ProgressDialog
 * @see ProgressOutputStream
 */
final class ProgressInputStream extends FilterInputStream {
    /**
     * The stream that the contents of this stream are read from
     */
    private InputStream delegate;

    /**
     * The dialog that shows the number of bytes processed. This can be null.
     */
    private ProgressDialog progressDialog;

    /**
     * Constructor.
     *
     * @param delegate The stream that we are chaining onto this stream.
     */
    ProgressInputStream(InputStream delegate) {
        // Without a dialog, bytes pass through and nothing is counted.
        this(delegate, null);
    }

    /**
     * Constructor.
     *
     * @param delegate The stream that we are chaining onto this stream.
     * @param dialog   The dialog that shows the number of bytes processed. This can be null.
     */
    ProgressInputStream(InputStream delegate, ProgressDialog dialog) {
        super(delegate);
        this.delegate = delegate;
        progressDialog = dialog;

    }

    /**
     * Uses the delegate's method and increments the progress dialog by 1 byte.
     */
    public int read() throws IOException {
        // End of stream (-1) is not counted; only bytes actually returned are.
        int x = delegate.read();
        // report the bytes read
        if (x != -1 && progressDialog != null) {
            progressDialog.addProcessedBytes(1);
        }

        return x;
    }

    /**
     * Delegates the read method to the delegate, then increments the counter with the number of bytes read.
     */
    public int read(byte b[]) throws IOException {
        int x = delegate.read(b);
        // report the bytes read
        if (x != -1 && progressDialog != null) {
            // Adds the count the delegate returned rather than b.length, since a read may fill
            // only part of the buffer.
            progressDialog.addProcessedBytes(x);
        }

        return x;

    }

    /**
     * Delegates the read method to the delegate, then increments the counter with the number of bytes read.
     */
    public int read(byte b[], int off, int len) throws IOException {
        int x = delegate.read(b, off, len);
        // report the bytes read
        if (x != -1 && progressDialog != null) {
            progressDialog.addProcessedBytes(x);
        }

        return x;
    }

    public long skip(long n) throws IOException {
        long x = delegate.skip(n);

        if (progressDialog != null) {
            // Adds the number of bytes actually skipped, which may be less than n.
            progressDialog.addProcessedBytes(x);
        }
        return x;
    }

    public void close() throws IOException {
        //-----Close this dialog

        if (progressDialog != null) {
            // The dialog is closed before the underlying stream, so it goes away even if closing
            // the stream throws.
            progressDialog.closeDialog();
        }

        try {
            super.close();
        }
        catch (UserCancelledIOException uioe) {
            throw uioe;
        }
    }
}
