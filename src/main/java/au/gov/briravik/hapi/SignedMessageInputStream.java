package au.gov.briravik.hapi;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.SignedInputStream;
import au.gov.briravik.clapi.packaging.cms.SignedCmsInputStream;
import au.gov.briravik.clapi.packaging.CancellableStream;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;
import au.gov.briravik.clapi.packaging.smime.SignedSMimeInputStream;
import au.gov.briravik.clapi.packaging.xml.SignedXMLInputStream;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignatureException;
import au.gov.briravik.common.utils.Logs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.Date;

/**
 * An input stream over a signed message. The signature is verified when the stream is closed, after which the signing
 * information of the message can be read.
 */
public final class SignedMessageInputStream extends FilterInputStream implements CancellableStream {

    /**
     * The signed input stream used to verify the message.
     */
    private SignedInputStream m_underLyingVerifyStream;

    /**
     * This is used to hold signing information about this stream's message. It will be null until the stream is
     * closed.
     */
    private MessageInfo m_messageInfo;

    /**
     * Used to determine if a certificate is valid.
     */
    private CertificateValidator m_certValidator;

    /**
     * Set by the setCancelled() method.
     */
    private boolean m_isCancelled = false;

    /**
     * Constructor.
     *
     * @param containedStream       The stream contained by this one.
     * @param signedInputStream     The actual stream that does signature verification.
     * @param certificateValidator  Used to determine if a certificate is valid.
     */
    SignedMessageInputStream(InputStream containedStream,
                             SignedInputStream signedInputStream,
                             CertificateValidator certificateValidator) {
        // Callers read from containedStream, while verification is done by signedInputStream,
        // which may sit further down the chain.
        super(containedStream);
        m_underLyingVerifyStream = signedInputStream;
        m_certValidator = certificateValidator;
    }

    /**
     * Constructor.
     *
     * @param signedInputStream     The actual stream that does signature verification. It is also the stream
     *                              contained by this one.
     * @param certificateValidator  Used to determine if a certificate is valid.
     */
    SignedMessageInputStream(SignedInputStream signedInputStream,
                             CertificateValidator certificateValidator) {
        // Here reading and verifying go through the same stream.
        super(signedInputStream);
        m_underLyingVerifyStream = signedInputStream;
        m_certValidator = certificateValidator;
    }


    /**
     * Gets the ABN that the Body was signed for.
     *
     * <br><br> <i>NOTE: this value is only available when the stream is fully read and closed before calling this
     * method. It cannot be called if the stream is still open or has been cancelled by the user</i>
     *
     * @return the ABN that the Body was signed for.
     *
     * @throws IllegalStateException If called when before the stream has been fully read and closed.  Do not call this
     *                               method if the stream is still open or has been cancelled by the user.
     */
    public String getAbn() throws IllegalStateException {
        // m_messageInfo is set only at the end of a close() that was not cancelled, so every
        // getter below throws until then.
        if (m_messageInfo == null)
            throw new IllegalStateException("This method cannot be called unless the stream has been fully read and " +
                    "closed.  Do not call this " + "method if the stream is still open or has been cancelled by the " +
                    "user.");
        return m_messageInfo.getAbn();
    }

    /**
     * Gets the certificate used to sign the message. If the message was not signed, then null is returned.
     *
     * <br><br> <i>NOTE: this value is only available when the stream is fully read and closed before calling this
     * method. It cannot be called if the stream is still open or has been cancelled by the user</i>
     *
     * @return the certificate used to sign the message. If the message was not signed, then null is returned.
     *
     * @throws IllegalStateException If called when before the stream has been fully read and closed.  Do not call this
     *                               method if the stream is still open or has been cancelled by the user.
     */
    public CsiCertificate getSigningCertificate() throws IllegalStateException {
        if (m_messageInfo == null)
            throw new IllegalStateException("This method cannot be called unless the stream has been fully read and " +
                    "closed.  Do not call this " + "method if the stream is still open or has been cancelled by the " +
                    "user.");
        return m_messageInfo.getCertificate();
    }

    /**
     * Checks to see if this message is intended for non-repudiation. If this method returns false, then the message is
     * still signed either for authentication or authorisation. In addition, this method will return false if an
     * exception occurred while trying to determine the signing status of the message.
     *
     * <br><br><i>NOTE: this value is only available when the stream is fully read and closed before calling this
     * method. It cannot be called if the stream is still open or has been cancelled by the user</i>
     *
     * @return true if the message is intended for non-repudiation. False otherwise.
     *
     * @throws IllegalStateException If called when before the stream has been fully read and closed.  Do not call this
     *                               method if the stream is still open or has been cancelled by the user.
     */
    public boolean isNonRepudiationSigned() throws IllegalStateException {
        if (m_messageInfo == null)
            throw new IllegalStateException("This method cannot be called unless the stream has been fully read and " +
                    "closed.  Do not call this " + "method if the stream is still open or has been cancelled by the " +
                    "user.");
        return m_messageInfo.isNonRepudiationSigned();
    }

    /**
     * Returns true if the message was signed and the signature is valid. False otherwise.
     *
     * <br><br> <i>NOTE: this value is only available when the stream is fully read and closed before calling this
     * method. It cannot be called if the stream is still open or has been cancelled by the user</i>
     *
     * @return true if the message was signed and the signature is valid. False otherwise.
     *
     * @throws IllegalStateException If called when before the stream has been fully read and closed.  Do not call this
     *                               method if the stream is still open or has been cancelled by the user.
     */
    public boolean isSignatureValid() throws IllegalStateException {
        if (m_messageInfo == null)
            throw new IllegalStateException("This method cannot be called unless the stream has been fully read and " +
                    "closed.  Do not call this " + "method if the stream is still open or has been cancelled by the " +
                    "user.");
        return m_messageInfo.isSignatureValid();
    }

    /**
     * Returns the signature verification results as an integer: 0 if the signature and the signing certificate are
     * valid, 1 if the signing certificate is not valid, 2 if no valid signature was found.
     *
     * <br><br><i>NOTE: this value is only available when the stream is fully read and closed before calling this
     * method.  It cannot be called if the stream is still open or has been cancelled by the user</i>
     *
     * @return the signature verification results as an integer.
     *
     * @throws IllegalStateException If called when before the stream has been fully read and closed.  Do not call this
     *                               method if the stream is still open or has been cancelled by the user.
     */
    public int getSignatureValidationResults() throws IllegalStateException {
        // -1 means that no verification result is available
        if (m_messageInfo == null || m_messageInfo.getSignatureValidationResults() == -1) {

            // close() in this class only ever stores 0, 1 or 2, so -1 can only come from a
            // MessageInfo built elsewhere.
            throw new IllegalStateException("This method cannot be called unless the stream has been fully read and " +
                    "closed.  Do not call this " + "method if the stream is still open or has been cancelled by the " +
                    "user.");
        }

        return m_messageInfo.getSignatureValidationResults();
    }

    /**
     * Gets the signing time of the message. Returns null if none found.
     *
     * <br><br> <i>NOTE: this value is only available when the stream is fully read and closed before calling this
     * method. It cannot be called if the stream is still open or has been cancelled by the user</i>
     *
     * @return The signing time as specified in the signed body. Returns null if no signing time was specified or if the
     *         body was not signed.
     *
     * @throws IllegalStateException if called when before the stream has been fully read and closed.  Do not call this
     *                               method if the stream is still open or has been cancelled by the user.
     */
    public Date getSigningTime() throws IllegalStateException {
        if (m_messageInfo == null)
            throw new IllegalStateException("This method cannot be called unless the stream has been fully read and " +
                    "closed.  Do not call this " + "method if the stream is still open or has been cancelled by the " +
                    "user.");

        return m_messageInfo.getSigningTime();
    }

    /**
     * Closes this input stream and verifies the signature.
     *
     * @throws IOException  Thrown if an error was encountered while attempting to close the filter.
     */
    public void close() throws IOException {


        // if the user chose to cancel the download
        if (m_isCancelled) {
            // A cancelled stream is closed without verification. m_messageInfo stays null, so
            // every getter keeps throwing IllegalStateException.
            super.close();
            return;
        }

        boolean isNonRepSigned;
        CertificateCollection collection = null;
        CsiCertificate cert = null;
        // A PackagingException here is logged and not rethrown, and a MessageInfo is still built.
        // If getCertificates or verify throws, cert stays null and the result is 2. If
        // isNonRepudiationSigned throws, cert is already set, so only the non-repudiation flag
        // falls back to false.
        try {
            //----- Perform signature verification

            // get the certificates in the message.
            collection = m_underLyingVerifyStream.getCertificates();

            // no certificates?
            if (collection == null) {
                // A message carrying no certificates is treated as unsigned: result 2 and no
                // signing time.
                cert = null;
                isNonRepSigned = false;
            }
            else {
                // verify the signature and get the signing certificate
                cert = m_underLyingVerifyStream.verify(collection);

                // from this cert, we are able to determine if its non-repudiation
                isNonRepSigned = m_underLyingVerifyStream.isNonRepudiationSigned(cert);

            }
        }
        catch (PackagingException pcke) {
            isNonRepSigned = false;
            Logs.log(CsiLogCategory.INFO, "An error occured while attempting to verifiy a signature from a verifying stream. The " +
                    "error will be ignored and the signature " + "will be assumed to be invalid and signed for " +
                    "authentication.", pcke);
        }
        finally {
            // The underlying stream is closed whether or not verification succeeded. If this close
            // throws, m_messageInfo is never set.
            super.close();
        }


        // assume everything worked out okay. This may change when we try and verify the cert.
        // 0: valid, 1: certificate invalid, 2: no valid signature
        int signatureVerifyStatus = 0;
        // if no signing certificate was found
        if (cert == null) {
            // flag a failure and do not try to validate the certificate
            signatureVerifyStatus = 2;
        }
        else {

            //-------- validate cert

            boolean validCert = false;

            // cert is only ever set from verify(collection), so collection is non-null whenever
            // cert is.
            if (collection != null) {
                // get the cert chain for this signing cert
                CertificateCollection certsToBeChecked = collection.getCertificateChain(cert);

                // validate cert chain
                validCert = m_certValidator.coreIsCertificateValid(certsToBeChecked.getOrderedCertificateChain());
            }

            // if we failed cert validation
            if (!validCert) {
                // A signature that verified against a certificate whose chain fails validation
                // yields 1, not 2. The certificate is still kept and returned by
                // getSigningCertificate.
                signatureVerifyStatus = 1;
            }

        }

        //----- Get signing time if present.

        Date signingTime = null;
        if (cert != null) {

            // the signing time is read from the signer info of the underlying stream's format
            Class cls = SignedCmsInputStream.class;
            // isAssignableFrom also matches subclasses, so a subclass of one of these formats
            // takes that format's branch. The CMS check runs first.
            if (cls.isAssignableFrom(m_underLyingVerifyStream.getClass())) {

                try {
                    // A CertificateException only loses the signing time; the verification result
                    // above stands.
                    signingTime = ((SignedCmsInputStream) m_underLyingVerifyStream).getSignerInfo(cert)
                            .getSigningTime();
                }
                catch (CertificateException x) {
                    // log it and move on
                    Logs.log(CsiLogCategory.DEBUG, "CertificateException in SignedMessageInputStream when getting " +
                            "SignerInfo from SignedCmsInputStream.");
                }

            }
            else {
                cls = SignedSMimeInputStream.class;
                if (cls.isAssignableFrom(m_underLyingVerifyStream.getClass())) {

                    try {
                        signingTime = ((SignedSMimeInputStream) m_underLyingVerifyStream)
                                .getSignerInfo(cert).getSigningTime();
                    }
                    catch (CertificateException x) {
                        // log it and move on
                        Logs.log(CsiLogCategory.DEBUG, "CertificateException in SignedMessageInputStream when " +
                                "getting SignerInfo from SignedSMimeInputStream.");
                    }

                }
                else {
                    cls = SignedXMLInputStream.class;
                    if (cls.isAssignableFrom(m_underLyingVerifyStream.getClass())) {

                        try {
                            // The XML format reads its signing time from the stream itself, not
                            // from a signer info for cert.
                            signingTime = ((SignedXMLInputStream) m_underLyingVerifyStream).getSigningTime();
                        }
                        catch (XMLSignatureException x) {
                            // log it and move on
                            Logs.log(CsiLogCategory.DEBUG, "CertificateException in SignedMessageInputStream when " +
                                    "getting SignerInfo from " + "SignedSMimeInputStream.");
                        }

                    }
                    else
                        signingTime = null;
                }
            }
        }

        // Built last, after the stream is closed and every result above is settled; the getters
        // succeed only from this point.
        m_messageInfo = new MessageInfo(null,  // no ABN is known here
                                        cert, signatureVerifyStatus, isNonRepSigned, signingTime);
    }

    /**
     * Allows the client to tell us that they cancelled the operation. The signature is then not verified when the
     * stream is closed.
     */
    public void setCancelled() {
        // This only has an effect if called before close(); after that the results are already
        // stored. The flag is never cleared.
        m_isCancelled = true;
    }
}
