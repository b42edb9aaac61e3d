package au.gov.briravik.hapi;

import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.packaging.CancellableOutputStream;
import au.gov.briravik.clapi.packaging.CipherInfoInputStream;
import au.gov.briravik.clapi.packaging.SignedInputStream;
import au.gov.briravik.clapi.packaging.SignedOutputStream;
import au.gov.briravik.clapi.packaging.cms.EnvelopedCmsInputStream;
import au.gov.briravik.clapi.packaging.cms.EnvelopedCmsOutputStream;
import au.gov.briravik.clapi.packaging.cms.SignedCmsInputStream;
import au.gov.briravik.clapi.packaging.cms.SignedCmsOutputStream;
import au.gov.briravik.clapi.packaging.cms.full.EnvelopingParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Maps the hapi option objects onto the clapi CMS stream classes. Every method rejects null
 * arguments with IllegalArgumentException before any stream is built, so a bad call never leaves a
 * half-wrapped stream behind.
 */
final public class CmsPackageFormat extends PackageFormat {

    /**
     * "CMS" is the format name handed to PackageFormat.
     */
    public CmsPackageFormat() {
        super("CMS");
    }

    /**
     * Wraps an OutputStream into an SignedCMSOutputStream which will PKCS#7 sign the data going through it. The signed
     * data is then placed onto the OutputStream.
     *
     * @param fileStream The OutputStream that will receive the signed message.
     * @param options    The parameters to control the signing operation.
     * @return The SignedOutputStream that is wrapped around fileStream.
     */
    public SignedOutputStream getSignedOutputStream(OutputStream fileStream, SigningParameters2 options) throws
            IOException, CertStoreException {
        if (fileStream == null)
            throw new IllegalArgumentException("CMSPackageFormat.getSignedOutputStream(OutputStream, " +
                    "SigningParameters)- The supplied OutputStream is null.");
        if (options == null)
            throw new IllegalArgumentException("CMSPackageFormat.getSignedOutputStream(OutputStream, " +
                    "SigningParameters)- The supplied SigningParameters is null.");

        // The option values are copied into a new clapi SigningParameters here, so changing the
        // SigningParameters2 fields afterwards does not affect the returned stream.
        au.gov.briravik.clapi.packaging.cms.full.SigningParameters params = null;
        params = new au.gov.briravik.clapi.packaging.cms.full.SigningParameters(options.certificate);
        params.setNonRepudiationIsIntended(options.nonRepudiationIsIntended);
        // Both flags default to false in SigningParameters2, so an untouched options object gives
        // an attached signature that is not marked for non-repudiation.
        params.setDetachedSignature(options.detachedSignature);

        return new SignedCmsOutputStream(fileStream, params);
    }

    /**
     * Wraps an InputStream into an SignedCMSInputStream which will verify PKCS#7 data coming from the stream.
     *
     * @param fileStream The InputStream that contains the signed message.
     * @return The SignedCMSInputStream that is wrapped around fileStream.
     */
    public SignedInputStream getSignedInputStream(InputStream fileStream) throws IOException {
        if (fileStream == null)
            throw new IllegalArgumentException("CMSPackageFormat.getSignedInputStream(InputStream)- The supplied InputStream is null.");

        return new SignedCmsInputStream(fileStream);
    }

    /**
     * Wraps an OutputStream into an EnvelopedCMSOutputStream which will PKCS#7 encrypt the data going through it. The
     * enveloped data is then placed onto the target OutputStream.
     *
     * @param fileStream The OutputStream that will receive the enveloped message.
     * @param options    The parameters to control the enveloping operation.
     * @return The CancellableOutputStream that is wrapped around fileStream.
     */
    public CancellableOutputStream getEnvelopedOutputStream(OutputStream fileStream,
                                                            EnvelopingOptions options) throws IOException {

        if (fileStream == null)
            throw new IllegalArgumentException("CMSPackageFormat.getEnvelopedOutputStream(OutputStream, " +
                    "EnvelopingParameters) - The supplied OutputStream is null.");
        if (options == null)
            throw new IllegalArgumentException("CMSPackageFormat.getEnvelopedOutputStream(OutputStream, " +
                    "EnvelopingParameters) - The supplied EnvelopingParameters is null.");

        // The recipients collection is passed by reference, not copied. The cipher is taken as it
        // stands in options, which defaults to Oids.tripleDesCBC.
        EnvelopingParameters params = new EnvelopingParameters(options.recipients);
        params.setCipherOID(options.cipherOid);

        return new EnvelopedCmsOutputStream(fileStream, params);

    }

    /**
     * Wraps an InputStream into an EnvelopedCmsInputStream which will decrypt PKCS#7 data coming from the stream.
     *
     * @param fileStream   The InputStream that contains the enveloped message.
     * @param certificates The certificates used to decrypt the data.
     * @return The EnvelopedCMSInputStream that is wrapped around fileStream.
     */
    public CipherInfoInputStream getEnvelopedInputStream(InputStream fileStream,
                                                         CertificateCollection certificates) throws IOException {
        if (fileStream == null)
            throw new IllegalArgumentException("CMSPackageFormat.getEnvelopedInputStream(InputStream," +
                    "CertificateCollection) - The supplied InputStream is null.");
        if (certificates == null)
            throw new IllegalArgumentException("CMSPackageFormat.getEnvelopedInputStream(InputStream," +
                    "CertificateCollection) - The supplied CertificateCollection is null.");

        // Rejecting an empty collection here means EnvelopedCmsInputStream is only ever built with
        // at least one certificate to decrypt with.
        if (certificates.isEmpty())
            throw new IllegalArgumentException("CMSPackageFormat.getEnvelopedInputStream(InputStream," +
                    "CertificateCollection) - The supplied CertificateCollection is empty.");

        return new EnvelopedCmsInputStream(fileStream, certificates);
    }


}
