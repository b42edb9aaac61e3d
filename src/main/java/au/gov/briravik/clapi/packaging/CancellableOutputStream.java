package au.gov.briravik.clapi.packaging;

import java.io.OutputStream;

/**
 * Base class for output streams that can be cancelled.
 */
 
public abstract class CancellableOutputStream extends OutputStream implements CancellableStream{
	
}
