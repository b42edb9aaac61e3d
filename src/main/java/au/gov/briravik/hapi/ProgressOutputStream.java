package au.gov.briravik.hapi;

import au.gov.briravik.common.CertificateSelector;
import au.gov.briravik.common.UserCancelledIOException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This is a simple OutputStream wrapper class that reports the bytes written through it to a progress dialog.
 * <p>
 * This class when used as a wrapper to an OutputStream will transparently increment a counter on how much data has
 * gone through it, so that the user is informed that something is happening.
 * </p>
 *
 * @see ProgressDialog
 * @see ProgressInputStream
 */
final class ProgressOutputStream extends FilterOutputStream {
    /**
     * The stream that the contents of this stream are written to
     */
    private OutputStream delegate;

    /**
     * The dialog that shows the number of bytes processed. This can be null.
     */
    private ProgressDialog progressDialog;

    /**
     * The certificate selector that is used to select the cert for signing
     */
    private CertificateSelector certificateSelector;

    /**
     * Constructor.
     *
     * @param delegate            The stream that we are chaining onto this stream.
     * @param certificateSelector The certificate selector that is used to select the cert for signing
     */
    ProgressOutputStream(OutputStream delegate, CertificateSelector certificateSelector) {
        this(delegate, certificateSelector, null);
    }

    /**
     * Constructor.
     *
     * @param delegate            The stream that we are chaining onto this stream.
     * @param certificateSelector The certificate selector that is used to select the cert for signing
     * @param dialog              The dialog that shows the number of bytes processed. This can be null.
     */
    ProgressOutputStream(OutputStream delegate, CertificateSelector certificateSelector, ProgressDialog dialog) {
        // FilterOutputStream keeps the same delegate as out; the writes below call it directly.
        super(delegate);
        this.delegate = delegate;
        progressDialog = dialog;

        this.certificateSelector = certificateSelector;
    }

    /**
     * Uses the delegate's method and increments the progress dialog by 1 byte.
     */
    public void write(int b) throws IOException {
        delegate.write(b);

        // report the bytes written
        if (progressDialog != null) {
            progressDialog.addProcessedBytes(1);
        }
    }

    /**
     * Delegates the write method to the delegate, then increments the counter with the number of bytes written.
     */
    public void write(byte b[], int off, int len) throws IOException {
        // FilterOutputStream's own version would pass the block on one byte at a time, while
        // calling the delegate writes it whole. len is counted in full because the delegate either
        // writes all of it or throws.
        delegate.write(b, off, len);

        // report the bytes written
        if (progressDialog != null) {
            progressDialog.addProcessedBytes(len);
        }
    }

    /**
     * Calls write(b) on the delegate, then increments the counter with the length of b.
     */
    public void write(byte b[]) throws IOException {
        this.delegate.write(b);

        // report the bytes written
        if (progressDialog != null) {
            progressDialog.addProcessedBytes(b.length);
        }
    }

    /**
     * calls flush() on the delegate, then increments the number of bytes written by 0.
     */
    public void flush() throws IOException {
        // FilterOutputStream.flush flushes the delegate.
        super.flush();

        // report the bytes written
        if (progressDialog != null) {
            progressDialog.addProcessedBytes(0);
        }
    }

    public void close() throws IOException {

        //-----Close this dialog

        if (progressDialog != null) {
            // The dialog closes first, so it goes away even when closing the stream fails.
            progressDialog.closeDialog();
        }

        try {
            super.close();
        }
        catch (UserCancelledIOException uioe) {
            throw uioe;
        }

        // If a certificate selector was supplied, then we only want to do this only after all the IO has gone ahead
        // successfully
        if (certificateSelector != null) {
            // Reached only when super.close() returned normally. Any exception from it leaves the
            // signing operation unflagged.
            certificateSelector.flagSigningOperationAsSuccessful();
        }
    }
}
