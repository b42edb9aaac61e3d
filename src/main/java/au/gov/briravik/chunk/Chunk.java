package au.gov.briravik.chunk;

/**
 * A numbered piece of data passed to, and returned by, the chunk-by-chunk
 * signers, envelopers and openers. The data may be <code>null</code> or
 * empty.
 */
public final class Chunk {

    private final long id;

    private final byte[] data;

    /**
     * @param id the number of the chunk (the processors return -1 for the
     *           final chunk).
     * @param data the data, or <code>null</code>.
     */
    public Chunk(long id, byte[] data) {
        this.id = id;
        // Held as given, not copied, so the caller and the chunk share the array.
        this.data = data;
    }

    public long getId() {
        return this.id;
    }

    public byte[] getData() {
        return this.data;
    }
}
