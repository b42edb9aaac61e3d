package au.gov.briravik.clapi.packaging;

import java.io.OutputStream;

/**
 * SignedOutputStream represents an {@link OutputStream} to which data can be written
 * to be signed.
 */
public abstract class SignedOutputStream extends OutputStream implements CancellableStream {
	
	/**
	 * Cancels the signing of the SignedOutputStream that this method is invoked
	 * upon.
	 */
	public abstract void setCancelled();
	
}
