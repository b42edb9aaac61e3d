package au.gov.briravik.chunk;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.smime.SMimeHeaders;
import au.gov.briravik.clapi.packaging.smime.SignedSMimeInputStream;
import au.gov.briravik.common.utils.Logs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 *  An I/O Processor. Takes a signed S/MIME package and veriifies the signature. Data
 *  to be veriifed is 'pushed' through the verifier by calling the update method with data
 *  encoded into Chunks. Transformed (unsigned) data is also encoded into Chunks. When all
 *  supplied data has been transformed the finish method completes the transformation and
 *  returns the final Chunk plus signature verification data.
 *
 *  Example usage:
 *
 *  <pre><code>
 *
 *   int totalRead = 0;
 *   int offset    = 0;
 *   byte[] data   = new byte[INPUT_BUFFER_SIZE];
 *
 *   Chunk inChunk   = null;
 *   Chunk verifyChunk = null;
 *
 *   SmimeVerifier smimeVerifier = new SmimeVerifier();
 *
 *   smimeVerifier.start(verifyConf);
 *
 *   while ((totalRead = bais.read(data, offset, INPUT_BUFFER_SIZE)) != -1) {
 *       Arrays.fill(data, totalRead, INPUT_BUFFER_SIZE, (byte)0);
 *
 *       inChunk     = new Chunk(0L, data);
 *       verifyChunk = smimeVerifier.update(inChunk);
 *   }
 *
 *   VerificationStatus verifyStatus = smimeVerifier.finish();
 *
 *   baos.write(verifyChunk.getData()); // Omit this call if we're not returning data.
 *
 *   bais.close();
 *   baos.close();
 *
 *   if (verifyStatus == null) {
 *       throw new Exception("No Verification Status returned.");
 *   }
 *   else {
 *       System.out.println("\n<<<==== Verification Status");
 *       System.out.println("\n" + verifyStatus.toString());
 *       System.out.println("\n\n  End of Verification Status ====>>>\n");
 *   }
 *  </code></pre>
 */
public final class SmimeVerifier {

    /**
     *  For reading the supplied signed message.
     */
    private SignedSMimeInputStream smimeIn = null;

    /**
     *  For storing the verified data (if any).
     */
    private ByteArrayOutputStream smimeOut = null;

    /**
     *  For getting data into the verifier's machinery.
     */
    private PipedOutputStream out;

    /**
     *  The thread that does the verification.
     */
    private Thread otherEnd;
    
    /**
     *  Flag indicating whether or not to return data.
     */
    private boolean shouldReturnData = true;
    
    /**
     *  Object for global synchronizing.
     */
    private final Object lock = new Object();

    /**
     *  Failure raised by the verification thread, if any.
     */
    private volatile Exception failure = null;

    /**
     * Constructor.
     */
    public SmimeVerifier() {
    }

    /**
     *  Start a new signature verification process. This method is mandatory and must be called
     *  before the update method. This method doesn't retuns any signature status.
     *
     *  @param verifyConf The configuration for the signature verification task.
     *  @exception java.io.IOException Just what it says it is.
     */
    public void start(VerificationConfig verifyConf) throws IOException {
        if (verifyConf == null) {
            throw new IllegalArgumentException("SmimeVerifier.start(VerificationConfig): " +
                "VerificationConfig is null.");
        }

        // update writes into this pipe and a separate thread reads the other end. A piped stream
        // blocks when its buffer fills, so reader and writer cannot share one thread.
        out = new PipedOutputStream();

        // The thread parses the headers, reads the content through the signature stream and
        // collects it in smimeOut.
        otherEnd = new Thread(new Runnable() {
            public SMimeHeaders headers;
            public final PipedInputStream pipedIn;

            {
                // Created in the initializer, before the thread starts, so update can lock and
                // drain it before any data has arrived.
                smimeOut = new ByteArrayOutputStream();
                // Connected here, on the caller's thread, so the first write in update does not
                // fail with an unconnected pipe.
                pipedIn = new PipedInputStream(out);
            }

            public void run() {
                try {
                    // Blocks until update has pushed enough bytes for the headers to be parsed.
                    this.headers = new SMimeHeaders(pipedIn);
                    smimeIn = new SignedSMimeInputStream(this.headers, pipedIn);

                    byte buf[] = new byte[1024];
                    int bytes = 0;

                    while ((bytes = smimeIn.read(buf)) != -1) {
                        // smimeOut is shared with update and finish, which copy and reset it under
                        // the same lock.
                        synchronized (lock) {
                            smimeOut.write(buf, 0, bytes);
                        }
                    }

                    smimeIn.close();
                } catch (Exception e) {
                    Logs.log(CsiLogCategory.SMIME, "SmimeVerifyThread exception: " + e.getMessage());
                    // Kept for finish to rethrow. The field is volatile so the caller's thread
                    // sees it.
                    failure = e;
                }
                finally {
                    try {
                        synchronized (lock) {
                            smimeOut.close();
                        }
                    }
                    catch (IOException e) {
                        System.out.println("IOException in SmimeVerifier");
                        e.printStackTrace();
                    }
                }
            }
        });

        otherEnd.start();

        // Read only by update and finish on the caller's thread.
        shouldReturnData = verifyConf.isReturnData();
    }

    /**
     *  Presents chunks to the verifier for transformation. The transformed data is returned
     *  but at this point in the process it has not been verified: the method returns all
     *  data that the verifier has produced so far and that remains in the buffer.
     *
     *  @param dataChunk The Chunk to be transformed.
     *  @return The transformed Chunk.
     *  @exception java.lang.IOException Just what it says it is.
     */
    public Chunk update(Chunk dataChunk) throws IOException {
        if (dataChunk == null) {
            throw new IllegalArgumentException("SmimeVerifier.update(Chunk): Chunk is null.");
        }

        // Chunks can't be null, but they may not have any data.
        byte[] clearData = dataChunk.getData();

        if (clearData != null && clearData.length > 0) {
            // May block until the verifying thread reads. It throws once that thread has ended,
            // for example after a parse failure.
            out.write(clearData);
        }

        byte[] returnedData = null;
        
        synchronized (lock) {
            // The buffer is reset even when no data is to be returned, so it does not grow; the
            // chunk then carries null data.
            if (shouldReturnData) {
                returnedData = smimeOut.toByteArray();
            }
            
            smimeOut.reset();
        }
        
        return new Chunk(dataChunk.getId(), returnedData);
    }

    /**
     *  Performs final processing of the package. This method must be called.
     *
     *  @return The VerificationStatus.
     *  @exception java.lang.IOException Just what it says it is.
     */
    public VerificationStatus finish() throws IOException {
        out.flush();
        // Closing marks end of stream, which ends the reader's loop so the thread can finish.
        out.close();

        // failure and the last of smimeOut are read only after the thread has ended.
        while (otherEnd.isAlive()) {
            // Just loop.
        }

        // The thread's exception is raised as the cause, and no status is returned.
        if (failure != null) {
            throw new IOException("SmimeVerifier.finish(): verification failed: " + failure.getMessage(), failure);
        }
        
        byte[] returnedData = null;
        
        synchronized (lock) {
            if (shouldReturnData) {
                returnedData = smimeOut.toByteArray();
            }

            smimeOut.reset();
        }
        
        // The -1L is the chunkId.
        Chunk retC = new Chunk(-1L, returnedData);

        // The status carries the final chunk, whose id is -1 and whose data is null when
        // returnData is false.
        VerificationStatus verStat = new VerificationStatus(retC);

        // Verified against the certificates carried in the message. A non-null result is the
        // signer.
        CsiCertificate signerCert = smimeIn.verify(smimeIn.getCertificates());

        // With no signer, signatureVerified stays false and the chain status stays null.
        if (signerCert != null) {
            CertificateStatus gotCertStatus = new CertificateStatus(signerCert);
            CertificateStatus[] cs = {gotCertStatus};

            verStat.setVerifyingChainStatus(cs);
            verStat.setSignatureVerified();
        }

        return verStat;
    }
}
