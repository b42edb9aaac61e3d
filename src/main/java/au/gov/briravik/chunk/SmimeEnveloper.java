package au.gov.briravik.chunk;

import au.gov.briravik.clapi.certs.extensions.KeyUsage;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.cms.full.EnvelopingParameters;
import au.gov.briravik.clapi.packaging.smime.EnvelopedSMimeOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 *  An I/O Processor. Encrypts data and encapsulates as a CMS enveloped message. Data to be
 *  encrypted can be 'pushed' through the enveloper by calling the update method with data
 *  encoded into Chunks. Transformed data is also encoded into Chunks. When all supplied data
 *  has been transformed the finish method completes the transformation and returns the
 *  final Chunk. The enveloper recipients do not have to have a chain of trusted certificates.
 *
 *  Example usage:
 *
 *  <pre><code>
 *   int totalRead = 0;
 *   int offset    = 0;
 *   byte[] data   = new byte[INPUT_BUFFER_SIZE];
 *
 *   SmimeEnveloper envlopr = new SmimeEnveloper();
 *
 *   EncryptionStatus encStat = envlopr.start(config);
 *
 *   if (encStat == null) {
 *       throw new Exception("No Encryption Status returned.");
 *   }
 *   else {
 *       StringBuilder sb = new StringBuilder();
 *       sb.append("\n<<<==== Encryption Status\n");
 *       sb.append("\n  Encryption status returned for ");
 *       sb.append(encStat.getStatus().length);
 *       sb.append(" recipient certificate(s).");
 *
 *       CertificateStatus[] certStat = encStat.getStatus();
 *
 *       for (int j=0; j<certStat.length; j++) {
 *           sb.append("\n\n  Certificate ");
 *           sb.append(j+1);
 *           sb.append("\n");
 *           sb.append(certStat[j].toString());
 *           sb.append("\n");
 *       }
 *
 *       sb.append("\n  End of Encryption Status ====>>>\n");
 *
 *       System.out.println(sb.toString());
 *   }
 *
 *   Chunk inChunk = null;
 *   Chunk envChunk = null;
 *
 *   while ((totalRead = bais.read(data, offset, INPUT_BUFFER_SIZE)) != -1) {
 *
 *       Arrays.fill(data, totalRead, INPUT_BUFFER_SIZE, (byte)0);
 *       inChunk = new Chunk(chunkId++, data);
 *       envChunk = envlopr.update(inChunk);
 *       baos.write(envChunk.getData());
 *   }
 *
 *   envChunk = envlopr.finish(); // Any remaining data will be encrypted and returned.
 *   baos.write(envChunk.getData());
 *
 *   bais.close();
 *   baos.close();
 *  </code></pre>
 */
public final class SmimeEnveloper {

    /**
     *  For encapsulating data as an encrypted CMS message.
     */
    private EnvelopedSMimeOutputStream smime = null;

    /**
     *  Buffer for storing transformed data.
     */
    private ByteArrayOutputStream baos = null;

    /**
     *  Constructor.
     */
    public SmimeEnveloper() {
    }

    /**
     *  Start a new encryption process. This method is mandatory and must be called before the
     *  update method. This method retuns an EncryptionStatus that contains encryption status
     *  information for the passed recipient certificates. A validity check on the various
     *  recipient certificates is performed. The finish method indicates completion of the
     *  enveloping process. Note that recipients that are not trusted can still be enveloped
     *  for. In other words, recipients that cannot be verified back to a trusted root can
     *  still be used to encrypt and envelope data with.
     *
     *  @param encrConf The configuration for this encryption task.
     *  @return An EncryptionStatus containing the encryption status of the supplied recipients.
     *  @exception java.lang.Exception If anything goes wrong.
     */
    public EncryptionStatus start(EncryptionConfig encrConf) throws Exception {
        // A null config is rejected before any field is set, so a failed start leaves the
        // enveloper untouched.
        if (encrConf == null) {
            throw new IllegalArgumentException("SmimeEnveloper.start(EncryptionConfig): " +
                "EncryptionConfig is null.");
        }

        // Get our recipients:
        UserId[] uids = encrConf.getRecipients();
        
        if (uids == null) {
            throw new IllegalArgumentException("SmimeEnveloper.start(EncryptionConfig): " +
                "EncryptionConfig contains null recipients.");
        }

        // An envelope needs at least one recipient, so an empty array is refused here rather than
        // after filtering.
        if (uids.length == 0) {
            throw new IllegalArgumentException("SmimeEnveloper.start(EncryptionConfig): " +
                "EncryptionConfig contains no recipients.");
        }

        // Get the encrytion algorithm.
        EncryptionAlgorithm encAlg = encrConf.getEncryptionAlgorithm();

        // Holds only the recipients that pass both the key usage and the validity tests below; the
        // message is enveloped for these alone.
        CertificateCollection certColl = new CertificateCollection();

        UserId userId;
        X509Certificate cert;

        // One status slot per supplied recipient, at the same index. Slots for null entries or
        // certificates without key encipherment stay null.
        CertificateStatus[] certStat = new CertificateStatus[uids.length];

        for (int i=0; i<uids.length; i++) {
            userId = uids[i];
        
            if (userId != null) {
                cert = userId.getCertificate();
                
                KeyUsage ku = new KeyUsage(cert.getKeyUsage());

                // Usage 2: key encipherment.
                if (ku.hasUsage(2)) {
                    // A status is built only for certificates allowed to encipher keys.
                    certStat[i] = new CertificateStatus(cert);

                    // Need to check on the status of the fields we're interested in.
                    boolean validityCheckPerformed = certStat[i].getValidityCheck().isCheckPerformed();
                    boolean validityCheckPassed = certStat[i].getValidityCheck().isCheckPassed();

                    // Only the validity check has to be performed and passed; no chain to a root
                    // is required, so recipients that cannot be verified are still enveloped for.
                    if (validityCheckPerformed && validityCheckPassed) {
                        certColl.addCertificate(new CsiCertificate(cert));
                    }
                }
            }
        }
        
        // All recipients may have been filtered out; start fails instead of building an envelope
        // with no recipient.
        if (certColl.size() == 0) {
            throw new IllegalArgumentException("SmimeEnveloper.start(EncryptionConfig): " +
                "EncryptionConfig contains no valid recipients.");
        }
        
        // Built from the filtered collection, so rejected recipients never appear in the message.
        EnvelopingParameters envParams = new EnvelopingParameters(certColl);
        
        // Encryption algorithm for CMS/S/MIME.
        envParams.setCipherOID(encAlg.getAlgorithmOid());

        // Using a reasonably sized array (10KBytes) for the output stream buffer. This should mean we'll
        // only have to reallocate once or twice in most cases. We could naively drop this down if we expect
        // that our returned chunks will be quite small.
        baos = new ByteArrayOutputStream(10240);
        // The stream writes into baos. update drains baos after each write and finish reads what
        // is left after close.
        smime = new EnvelopedSMimeOutputStream(baos, envParams);

        // Status covers every supplied position, including recipients that were skipped.
        return new EncryptionStatus(certStat);
    }

    /**
     *  Presents chunks to the enveloper for transformation. The transformed chunk is returned.
     *
     *  @param dataChunk The Chunk to be transformed.
     *  @return The transformed Chunk.
     *  @exception java.lang.IOException Just what it says it is.
     */
    public Chunk update(Chunk dataChunk) throws IOException {
        // start must have run first; smime and baos are null until then.
        if (dataChunk == null) {
            throw new IllegalArgumentException("SmimeEnveloper.update(Chunk): The supplied Chunk " +
                "is null.");
        }

        // Chunks can't be null, but they may not have any data.
        byte[] clearData = dataChunk.getData();

        // Null or empty data writes nothing, but a chunk with the same id is still returned.
        if (clearData != null && clearData.length > 0) {
            smime.write(clearData);
        }

        // Holds only the bytes the stream emitted since the previous call, which may be none.
        return new Chunk(dataChunk.getId(), writeOutBuffers());
    }

    /**
     *  Finalise an encryption process. Closes the enveloping stream and returns any
     *  remaining transformed data. This method must be called.
     *
     *  @return Chunk with any remaining transformed data.
     *  @exception java.lang.IOException Just what it says it is.
     */
    public Chunk finish() throws IOException {
        // Closing completes the message; everything it writes still lands in baos, which finish
        // returns without resetting.
        smime.close();

        // The -1L is the chunkId.
        return new Chunk(-1L, baos.toByteArray());
    }

    // ===========================
    //         Utilities
    // ===========================
    /**
     *  Write out the contents of the buffer and return as a byte array.
     */
    private byte[] writeOutBuffers() throws IOException {
        // Reset after copying so each output byte is handed out exactly once; the buffer keeps its
        // capacity.
        byte[] ret = baos.toByteArray();
        baos.reset();

        return ret;
    }
}
