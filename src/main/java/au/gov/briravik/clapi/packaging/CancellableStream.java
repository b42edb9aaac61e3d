package au.gov.briravik.clapi.packaging;

/**
 * Specifies cancellation behaviour shared by the streams 
 * in the au.gov.briravik.clapi.packaging package.
 */

public interface CancellableStream {
        
	/**
         * Ensures that the cancelled flag is set. 
         */
	public abstract void setCancelled();
	
}
