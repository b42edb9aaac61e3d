package au.gov.briravik.chunk;

import au.gov.briravik.clapi.certs.extensions.KeyUsage;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.cms.full.SigningParameters;
import au.gov.briravik.clapi.packaging.smime.SignedSMimeOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 *  An I/O Processor. Signs data and encapsulates as a signed S/MIME message. Data to
 *  be signed can be 'pushed' through the signer by calling the update method with data encoded
 *  into Chunks. When all supplied data has been transformed the finish method completes the
 *  transformation and returns the final Chunk. The transformed data can subsequently be
 *  verified in-memory by calling SmimeVerifier methods start(), update() and finish().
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
 *   Chunk signChunk = null;
 *
 *   SmimeSigner signer = new SmimeSigner();
 *
 *   SigningStatus signStat = signer.start(config);
 *
 *   while ((totalRead = bais.read(data, offset, INPUT_BUFFER_SIZE)) != -1) {
 *       Arrays.fill(data, totalRead, INPUT_BUFFER_SIZE, (byte)0);
 *       inChunk   = new Chunk(chunkId, data);
 *       signChunk = signer.update(inChunk);
 *       baos.write(signChunk.getData());
 *   }
 *
 *   signChunk = signer.finish();
 *   baos.write(signChunk.getData());
 *
 *   bais.close();
 *   baos.close();
 *
 *   if (signStat == null) {
 *       throw new Exception("No Signing Status returned.");
 *   }
 *   else {
 *       System.out.println("\n<<<==== Signing Status");
 *       System.out.println("\n" + signStat.toString());
 *       System.out.println("\n  End of Signing Status ====>>>\n");
 *   }
 *  </code></pre>
 */
public final class SmimeSigner {

    /**
     *  For encapsulating data as a signed CMS message.
     */
    private SignedSMimeOutputStream smime = null;

    /**
     *  Buffer for storing transformed data.
     */
    private ByteArrayOutputStream baos = null;

    /**
     *  Constructor.
     */
    public SmimeSigner() {
    }

    /**
     *  Start a new signing process. This method is mandatory and must be called before the
     *  update method. This method retuns a SigningStatus that contains signing status
     *  information for the data's signature. A validity check on the signing certificate
     *  is performed. The finish method indicates completion of the signing process.
     *
     *  @param signConf The configuration for this signing task.
     *  @return A SigningStatus containing the signing status information.
     *  @exception java.lang.Exception If anything goes wrong.
     */
    public SigningStatus start(SigningConfig signConf) throws Exception {
        // A null config is rejected before any field is set.
        if (signConf == null) {
            throw new IllegalArgumentException("SmimeSigner.start(SigningConfig): SigningConfig is null.");
        }

        UserId uid = signConf.getSigner();
        X509Certificate cert = uid.getCertificate();

        // Usage 0 (digital signature) must be present or signing is refused.
        KeyUsage ku = new KeyUsage(cert.getKeyUsage());

        // Usage 0: digital signature.
        if (!ku.hasUsage(0)) {
            throw new IllegalArgumentException("SmimeSigner.start(SigningConfig): The specified " +
                "certificate is not permitted to sign data.");
        }

        // The store must hold the private key for this certificate. This is checked before the
        // validity check, so a missing key is reported first.
        if (CertificateStore.getInstance().getPrivateKey(new CsiCertificate(cert)) == null) {
            throw new IllegalArgumentException("SmimeSigner.start(SigningConfig): No PrivateKey " +
                "matches the specified signing certificate.");
        }

        // The status is built from the same certificate that will sign, and it is returned to the
        // caller.
        SigningStatus signStat = new SigningStatus(cert);
         
        // Need to check on the status of the fields we're interested in.
        CertificateStatus sigStat = signStat.getSignerStatus();

        boolean validityCheckPerformed = sigStat.getValidityCheck().isCheckPerformed();
        boolean validityCheckPassed = sigStat.getValidityCheck().isCheckPassed();

        // Signing goes ahead only when the validity check was performed and passed. Otherwise
        // start throws, and baos and smime stay null.
        if (validityCheckPerformed && validityCheckPassed) {
            // Using a reasonably sized array (10KBytes) for the output stream buffer. This should mean we'll only
            // have to reallocate once or twice in most cases. We could naively drop this down if we expect that
            // our returned chunks will be quite small.
            baos = new ByteArrayOutputStream(10240);
            
            SigningParameters sigParams = new SigningParameters(new CsiCertificate(cert));

            // The digest comes from the config's hash algorithm; the signing certificate fixes the
            // key.
            sigParams.setDigestAlgorithm(signConf.getHashAlgorithm().getAlgorithmOid());

            // The stream writes into baos, which update drains and finish reads after close.
            smime = new SignedSMimeOutputStream(baos, sigParams);
        }
        else {
            throw new IllegalArgumentException("SmimeSigner.start(SigningConfig): SigningConfig does not " +
            "contain a valid signer certificate.");
        }

        return signStat;
    }

    /**
     *  Presents chunks to the signer for transformation. The transformed data is returned and
     *  may consist of headers and signed data.
     *
     *  @param dataChunk The chunk to be transformed.
     *  @return The transformed Chunk.
     *  @exception java.lang.IOException Just what it says it is.
     */
    public Chunk update(Chunk dataChunk) throws IOException {
        if (dataChunk == null) {
            throw new IllegalArgumentException("SmimeSigner.update(Chunk): Chunk is null");
        }

        // Chunks can't be null, but they may not have any data.
        byte[] clearData = dataChunk.getData();

        // Null or empty data writes nothing, but a chunk with the same id is still returned.
        if (clearData != null && clearData.length > 0) {
            smime.write(clearData);
        }

        // Output may be headers, content or nothing, depending on what the stream has emitted
        // since the last call.
        return new Chunk(dataChunk.getId(), writeOutBuffers());
    }

    /**
     *  Finalise a signing process and write out the signed data. This method must be called.
     *
     *  @return Chunk with the remaining signed S/MIME data.
     *  @exception java.lang.IOException Just what it says it is.
     */
    public Chunk finish() throws IOException {
        // Closing writes the rest of the signed message into baos, which finish returns whole.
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
        // Reset after copying so no byte is returned twice.
        byte[] ret = baos.toByteArray();
        baos.reset();

        return ret;
    }
}
