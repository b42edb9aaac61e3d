package au.gov.briravik.applet;

import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.Utils;
import au.gov.briravik.hapi.CancelledOperationException;
import au.gov.briravik.hapi.CsiGeneralException;
import au.gov.briravik.hapi.ErrorCode;
import au.gov.briravik.hapi.MessageInfo;

import java.security.cert.CertificateEncodingException;

/**
 * This class is used to hold on to the status of an attempt to verify an
 * existing signature.
 */
class MessageResult
{

    /**
     * Builds the result of verifying a package. The signed text, signer ABN and fingerprint are
     * filled only when the signature is valid; otherwise they stay empty strings.
     */
    MessageResult(byte[] rawMessage, String chosenCharset, MessageInfo info)
    {
        // Setup the clear text.
        this.content = new String(rawMessage);

        // Setup the signed text if there is some.
        this.text = "";
        this.signerAbn = "";
        this.certFingerprint = "";
        boolean validSignature = info.isSignatureValid();
        if (validSignature)
        {
            // Setup the text using the encoding requested.
            byte[] messageBytes = (info.getMessage());

            this.text = HapiWrapper.DecodeFromChosenCharset(messageBytes, chosenCharset);
            // And the other details.
            if (info.getCertificate() != null)
            {
                try
                {
                    // The ABN is assigned before the fingerprint is computed, so an encoding
                    // failure keeps the ABN and only resets the fingerprint.
                    this.signerAbn = info.getAbn();
                    // The fingerprint is requested with the SHA-1 OID and stored as hex.
                    byte[] fingerprint = info.getCertificate().getFingerprint(Oids.sha1);
                    this.certFingerprint = Utils.toHex(fingerprint);
                }
                catch (CertificateEncodingException e)
                {
                    //If this exception was thrown then we have a problem.  
                    this.certFingerprint = "";
                }
            }
        }

        // A package without a valid signer has no signing time.
        if (info.getSigningTime() != null)
        {
            this.signingTime = String.valueOf(info.getSigningTime().getTime());
        }

        // Was there a non-repudiation request?
        this.nonRepudiationSigned = String.valueOf(info.isNonRepudiationSigned());

        // Map the signature validation result onto a status.
        int validationResults = info.getSignatureValidationResults();
        // The literal results 0, 2 and 1 map to the valid, untrusted and invalid statuses. Any
        // other value becomes kGeneralException.
        if (validationResults == 0)
        {
            setStatus(MessageResult.kValidPackage);
        }
        else if (validationResults == 2)
        {
            setStatus(MessageResult.kUntrustedPackage);
        }
        else if (validationResults == 1)
        {
            setStatus(MessageResult.kInvalidPackage);
        }
        else
        {
            setStatus(MessageResult.kGeneralException);
        }
    }

    /**
     * Result for content that was not verified: the status is valid and the message is empty.
     */
    MessageResult(byte[] msg, boolean nonRepudiation)
    {
        // Setup the clear text.
        this.content = new String(msg);

        this.nonRepudiationSigned = String.valueOf(nonRepudiation);

        setFailure(MessageResult.kValidPackage, "");

    }

    /**
     * nonRepudiationSigned is left empty here, while the other content constructors store "true"
     * or "false".
     */
    MessageResult(byte[] msg)
    {
        // Setup the clear text.
        this.content = new String(msg);
        this.nonRepudiationSigned = "";
        setStatus(MessageResult.kValidPackage);
    }

    /**
     * Failure result. The content, text and signer fields keep their empty defaults.
     */
    MessageResult(int errCode, String errMsg)
    {
        setFailure(errCode, errMsg);
    }

    MessageResult(CancelledOperationException e)
    {
        setCancelled(e);
    }

    /**
     * Keeps the exception's detailed error code alongside the status.
     */
    MessageResult(int errCode, CsiGeneralException e)
    {
        setFailureWithCode(errCode, e.getMessage(), e.getErrorCode());
    }

    /**
     * The first three values equal the literal validation results tested in the first constructor.
     */
    static final int kValidPackage = 0;
    static final int kUntrustedPackage = 2;
    static final int kInvalidPackage = 1;
    static final int kCancelledException = 4;
    static final int kGeneralException = 7;

    String text = "";
    // The clear text of the signed content. This, of course, would only
    // contain data for "detached" packages and it would be the encoded data
    // from the package.
    String content = "";

    String signerAbn = "";
    // The ABN of the signer of the document.
    String certFingerprint = "";

    String signingTime = "";
    // A string representation of the time the document was signed.

    String nonRepudiationSigned = "";

    /**
     * Every constructor overwrites status, so kGeneralException is only the field default.
     */
    String message = "";
    // Any explanations for failures.
    int status = kGeneralException;
    // Success/failure result code.

    int invalidPasswordAttempts = 0;
    // If the failure is related to cancellation then this indicates the
    // number of invalid passwords attempted by the caller.
    int errorCode = ErrorCode.UNDEFINED.getErrorCode();
    // If the failure is couched in detail then this indicates the error
    // status in greater detail.

    private void setFailure(int errCode, String errMsg)
    {
        // Each setter resets invalidPasswordAttempts and errorCode. Only setCancelled and
        // setFailureWithCode carry details.
        status = errCode;
        message = errMsg;
        invalidPasswordAttempts = 0;
        errorCode = ErrorCode.UNDEFINED.getErrorCode();
    }

    private void setFailureWithCode(int errCode,
        String errMsg,
        int details)
    {
        status = errCode;
        message = errMsg;
        invalidPasswordAttempts = 0;
        errorCode = details;
    }

    private void setCancelled(CancelledOperationException e)
    {
        status = MessageResult.kCancelledException;
        message = e.getMessage();
        invalidPasswordAttempts = e.getInvalidPasswordAttempts();
        errorCode = e.getErrorCode();
    }

    /**
     * Unlike setFailure, this leaves message untouched.
     */
    private void setStatus(int newStatus)
    {
        status = newStatus;
        invalidPasswordAttempts = 0;
        errorCode = ErrorCode.UNDEFINED.getErrorCode();
    }
}
