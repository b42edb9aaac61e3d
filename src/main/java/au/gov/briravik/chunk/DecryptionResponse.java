package au.gov.briravik.chunk;

/**
 * DecryptionResponse  is a read-only class used as the response to a decryption
 * request.  It contains both the decrypted plaintext in the form of a Chunk and
 * also the results of the decryption operation.  The status is effectively set to
 *  null if decryption was not performed.
 */

public final class DecryptionResponse
{
    private Chunk chunk;
    /*
    * Decrypted data.*/

    private DecryptionStatus status;
    /*
    * Status of decryption operation. null if decryption has not been performed.*/

    /**
     * DecryptionResponse is package private. The status is not set at this
     * time; it is populated by calling setStatus().
     */

    DecryptionResponse(Chunk chunk)
    {
        super();

        // The chunk is required. The status starts null and is attached later through setStatus.
        assert(chunk != null);

        this.chunk = chunk;
        this.status = null;
    }


  /**
   * <p>Returns the decrypted chunk.  This may NOT be null. </p>
   */
    public Chunk  getChunk()
    {
        return (this.chunk);
    }

  /**
   * <p>Returns the status of the decryption operation. May return null if
   * decryption was not performed. </p>
   */
    public DecryptionStatus getStatus()
    {
        return (this.status);
    }

  /**
   * <p>Sets the status of the decryption operation.  </p>
   */
    void setStatus( DecryptionStatus status)
    {
        // A null status is rejected only when assertions are enabled.
        assert(status != null);

        this.status = status;
    }
}  // DecryptionResponse
