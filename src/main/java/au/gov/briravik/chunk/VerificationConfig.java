package au.gov.briravik.chunk;

/**
 *  This class holds configuration parameters.
 */
public final class VerificationConfig {

    /**
     * Defaults to true, so the verifier returns content unless this is switched off.
     */
    private boolean returnData = true;
    
    /**
     *  Indicates whether or not to return data. The default is true.
     */
    boolean isReturnData() {
        return returnData;
    }
    
    /**
     *  For setting the returnData flag.
     */
    public void setReturnData(boolean shouldReturnData) {
        this.returnData = shouldReturnData;
    }
}
