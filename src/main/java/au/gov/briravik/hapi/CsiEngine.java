package au.gov.briravik.hapi;

import au.gov.briravik.clapi.asn1.ASN1RuntimeException;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.prng.CsiSecureRandom;
import au.gov.briravik.clapi.packaging.CipherInfoInputStream;
import au.gov.briravik.clapi.packaging.CancellableOutputStream;
import au.gov.briravik.clapi.packaging.NonRepudiationSign;
import au.gov.briravik.clapi.packaging.SignedInputStream;
import au.gov.briravik.clapi.packaging.SignedOutputStream;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.CertificateSelector;
import au.gov.briravik.common.MimeType;
import au.gov.briravik.common.UserCancelledIOException;
import au.gov.briravik.common.UserPreferences;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.common.utils.UiSmokeTest;
import au.gov.briravik.common.utils.TriggerFlag;
import au.gov.briravik.common.utils.Utils;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.CsiPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Entry point for signing, verifying, encrypting and decrypting. The byte-array methods hold the
 * whole message in memory, prompt above the size limits and install a fresh cancel flag. The
 * create*Stream methods wrap the package streams with progress reporting. In server mode there are
 * no dialogs, no size prompts and no interactive certificate selection.
 */
public class CsiEngine {
  /**
   * These are soft limits: checkDataSize asks the user whether to go on rather than refusing, and
   * skips the check entirely in server mode. Sign and encrypt use this 1,000,000-byte limit;
   * verify and decrypt use the 2,000,000-byte one below. So a 1,500,000-byte array prompts when
   * passed to encryptMessage but not when passed to decryptMessage.
   */
  private static final int MAX_NONSTREAM_CREATE_SIZE = 1000000; // limit around 1 MByte
  private static final int MAX_NONSTREAM_PROCESS_SIZE = 2000000; // limit around 2 MBytes

  private CertificateValidator m_certificateValidator;
  private PackageFormat m_packageFormat;
  private boolean m_showUpdateDialog;
  private CertificateSelector m_certificateSelector;
  private String m_abnCertificateSelectionFilter;
  private final boolean m_serverMode;
  private TriggerFlag m_cancelListener;

  static {
    // Applied once when the class loads, before any dialog the engine shows is created.
    UiSmokeTest.applySystemLookAndFeel();

    // Generate a seed for CSI-wide use.
    new CsiSecureRandom();
  }

  /**
   * Creates an instance of the CsiEngine.
   *
   * @param certificateValidator the certificate validator that will be used in this instance of
   *     the CsiEngine.
   * @param packageFormat the packaging format to use in the construction of all packaged (signed
   *     and/or encrypted) messages.
   *
   * @throws IllegalArgumentException if the parameters are null.
   */
  CsiEngine(CertificateValidator certificateValidator, PackageFormat packageFormat) {
    // Read once; the field is final, so a later preference change does not affect an existing
    // engine.
    m_serverMode = CsiPreferences.getInstance().isServerModeEnabled();
    if (certificateValidator == null) {
      String logString = "Null certificateValidator in Csi constructor.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }
    if (packageFormat == null) {
      String logString = "Null packageFormat in Csi constructor.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    m_packageFormat = packageFormat;
    m_certificateValidator = certificateValidator;

    // In server mode m_certificateSelector stays null. Every path that calls the selector either
    // rejects server mode first or uses the preferred certificate instead, but the null selector
    // is still handed to ProgressOutputStream.
    if (m_serverMode) {
      m_showUpdateDialog = false;
    }
    else {
      m_showUpdateDialog = true;
      m_certificateSelector = new CertificateSelector();
    }

    // Runs only after both arguments are accepted, so a rejected construction never touches the
    // certificate store.
    CertificateStore.getInstance().secureStore();
  }

  /**
   * Sets the status of the progress dialog.
   * @param showUpdateStatus <CODE>true</CODE> (default) if a status dialog
   *   is to be displayed while the CSI is processing a signing, verifying,
   *   encryption or decryption request, <CODE>false</CODE> if no such dialog
   *   should be displayed.  Ignored in server mode.
   */
  public final void setShowUpdateStatus(boolean showUpdateStatus) {
    // Server mode overrides the argument, so a caller cannot turn the dialog on there.
    if (m_serverMode) {
      m_showUpdateDialog = false;
    }
    else {
      m_showUpdateDialog = showUpdateStatus;
    }
  }

  /**
   * Sets the Csi cancellation listener.
   * @param cancelListener Specifies the listener that will be used for flow control.
   */
  final void setCancelListener(TriggerFlag cancelListener) {
    // The listener is replaced under the instance lock, the same lock held when pipeBytes and
    // readInputStream reset it.
    synchronized(this) {
      m_cancelListener = cancelListener;
    }
  }

  /**
   * Returns the status of the progress dialog.
   * @return <CODE>true</CODE> if a status dialog is to be displayed while the CSI is processing a
   *   signing, verifying, encryption or decryption request, <CODE>false</CODE> if no such dialog
   *   should be displayed.
   */
  public final boolean isShowUpdateStatus() {
    return m_showUpdateDialog;
  }

  /**
   * Sets the filter string that restricts the certificates offered for selection to those
   * issued to a particular ABN.
   * @param abnCertificateSelectionFilter the ABN to filter the shown certificates with.
   * @throws IllegalStateException if the CSI is running in server mode.
   */
  public final void setAbnCertificateSelectionFilter(String abnCertificateSelectionFilter) {
    // The filter is only read by interactive certificate selection, which server mode never
    // performs.
    if (m_serverMode) {
      String logString =
          "The CSI is running in server mode, which "
          + " does not support ABN certificate selection filtering.";
      Logs.log(CsiLogCategory.ERROR, logString);
      throw new IllegalStateException(logString);
    }

    m_abnCertificateSelectionFilter = abnCertificateSelectionFilter;
  }

  /**
   * Gets the filter string that restricts the certificates offered for selection.
   * @return the ABN filter string, or null if none was set.
   */
  public final String getAbnCertificateSelectionFilter() {
    return m_abnCertificateSelectionFilter;
  }

  /**
   * Signs the data, including the certificate used to sign, in a package
   * suitable for transmission over an unsecured channel.
   * @param plainText the plain text data to sign.
   * @param signingTermsConditions the terms and conditions under which this
   *    user authenticates themselves (i.e. signs the data).
   * @return a package containing the signed data.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameters are null or zero length.
   * @throws CsiGeneralException if there's an IO error.
   */
  public final byte[] signForAuthentication(
      byte[] plainText,
      String signingTermsConditions)
      throws CancelledOperationException, CsiGeneralException {
    if ((plainText == null) || (plainText.length == 0)) {
      String logString = "Null or zero-length plainText in Csi.signForAuthentication.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    // First, ensure that the data isn't too large.
    checkDataSize(plainText.length, MAX_NONSTREAM_CREATE_SIZE, "sign");

    // baos collects the finished package; pipeBytes returns its contents after closing the signing
    // stream.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // A fresh flag per call means a trigger left over from an earlier operation cannot cancel this
    // one. It must be set before the stream is created, because stream creation builds a progress
    // dialog only when a listener is present, and hands that listener to the dialog.
    setCancelListener(new TriggerFlag());
    OutputStream signedStream = createSignForAuthenticationStream(baos, signingTermsConditions);
    return pipeBytes(signedStream, baos, plainText);
  }

  /**
   * Signs the data, including the certificate used to sign, in a package
   * suitable for transmission over an unsecured channel.
   * <BR><I>NB: only MIME-type of text/plain is supported</I>.
   * @param clientData The data to sign.
   * @param dataType the MIME type of the data that is to be sent.
   * @param signingTermsConditions the terms and conditions under which this
   *    user authenticates themselves (i.e. signs the data).
   * @return a package containing the signed data.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameters are null or zero length.
   * @throws UnsupportedOperationException if the engine is running in server mode.
   * @throws CsiGeneralException if there is a program exception or I/O issue.
   */
  public final byte[] signForNonRepudiation(
      byte[] clientData,
      MimeType dataType,
      String signingTermsConditions)
      throws CancelledOperationException, CsiGeneralException {
    if ((clientData == null) || (clientData.length == 0)) {
      String logString = "Null or zero-length plainText in Csi.signForNonRepudiation.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    if (dataType == null) {
      String logString = "Null MIME type in Csi.signForNonRepudiation.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    if (m_serverMode) {
      String logString =
          "Cannot sign for non-repudiation when running in server mode.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new UnsupportedOperationException(logString);
    }

    // First, we need to ensure that the data isn't too large.
    checkDataSize(clientData.length, MAX_NONSTREAM_CREATE_SIZE, "sign");

    // The MIME type is checked after the size prompt, so the user may confirm an oversized request
    // and still have it rejected here for a type other than plain text.
    if (!dataType.equals(MimeType.PLAIN_TEXT)) {
      String logString =
          new StringBuffer()
          .append("Unsupported MIME type (")
          .append(dataType.toString())
          .append(") for non-repudiation signing.")
          .toString();
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    ByteArray signedMessage;
    try {
      // Passes true as the first argument, where the authentication paths pass false.
      CsiCertificate userCert =
        m_certificateSelector.getSigningCertificate(
            true,
            signingTermsConditions,
            m_abnCertificateSelectionFilter);

      // Both a user who declines and the absence of any signing certificate come back as null, and
      // both are reported as USER_CANCELS_IN_HAPI.
      if (userCert == null) {
        String logString =
            "The user does not want to sign, or no signing certificates are available.";
        throw new CancelledOperationException(
            ErrorCode.USER_CANCELS_IN_HAPI,
            logString);
      }

      signedMessage = NonRepudiationSign.sign(userCert, clientData, m_packageFormat, dataType);

      // Reached only when sign returned without throwing; any exception skips this call.
      m_certificateSelector.flagSigningOperationAsSuccessful();
    }
    catch (UserCancelledIOException uce) {
      throw new CancelledOperationException(
          ErrorCode.CLAPI_USER_CANCELLED_IO_EXCEPTION,
          "Sign for non-repudiation operation cancelled.",
          uce,
          uce.getInvalidPasswordAttempts());
    }
    catch (IOException ioe) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_IO_EXCEPTION,
          CsiLogCategory.ERROR,
          "Sign for non-repudiation operation failed.",
          ioe);
    }

    return signedMessage.getBytes();
  }

  /**
   * Prompts the user when dataSize is above maxSize or negative. Throws
   * CancelledOperationException only if the user declines; otherwise the operation continues.
   */
  private void checkDataSize(int dataSize, int maxSize, String operation)
      throws CancelledOperationException {
    // The data size is not checked when running in server mode.
    if (m_serverMode) {
      return;
    }

    // A negative size is treated like an oversized one and also leads to the prompt.
    if ((dataSize > maxSize) || (dataSize < 0)) {
      String informativeString =
        new StringBuffer()
        .append("The CSI was requested to ")
        .append(operation)
        .append(" data ")
        .append("in excess of the recommended maximum size ")
        .append("(size = ")
        .append(dataSize)
        .append(", limit = ")
        .append(maxSize)
        .append(" bytes).  ")
        .toString();

      String msg = new StringBuffer()
          .append("The CSI has been requested to ")
          .append(operation)
          .append(" data in excess")
          .append(Utils.LINE_SEPARATOR)
          .append("of the recommended maximum size.  This may cause")
          .append(Utils.LINE_SEPARATOR)
          .append("memory problems with your computer.")
          .append(Utils.LINE_SEPARATOR)
          .append("Do you wish to continue?")
          .toString();
      // Ask the user whether to go on; a result of 1 means the user declined.
      int result =
          OptionDialogs.showConfirmDialog(
              msg,
              "Warning",
              0,
              2);
      // Any other result lets the operation continue, and the decision is only logged.
      if (result == 1) {
        informativeString +=
          "User decided to cancel operation.";
        throw new CancelledOperationException(
          ErrorCode.USER_CANCELS_IN_HAPI,
          informativeString);
      }
      else {
        informativeString +=
          "User decided to continue.";
        Logs.log(CsiLogCategory.INFO, informativeString);
      }
    }
  }

  /**
   * Verifies the signed data in a package suitable for transmission over an unsecured channel.
   * @param signedPackage the package containing the signed data and certificate.
   * @return the verified data, signer's certificate and status of verification.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameter is null.
   * @throws CsiGeneralException if there's an IO error.
   */
  public final MessageInfo verifySignedMessage(byte[] signedPackage)
      throws CancelledOperationException, InvalidPackageException, CsiGeneralException {

    // Unlike the sign and encrypt calls, an empty array is not rejected here; it goes on to the
    // package parser.
    if (signedPackage == null) {
      String logString = "Null signedPackage in Csi.verifySignedMessage.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    // First, we need to ensure that the data isn't too large.
    checkDataSize(signedPackage.length, MAX_NONSTREAM_PROCESS_SIZE, "verify");

    // Set before the stream is created, since the dialog is wired to whichever listener is current
    // at creation time.
    setCancelListener(new TriggerFlag());

    SignedMessageInputStream signedInputStream =
      createVerifySignedMessageStream(new ByteArrayInputStream(signedPackage));

    // Read all of the plaintext from the decoder.
    byte[] plainText = readInputStream(signedInputStream);

    // Return the results of the decoding.
    return new MessageInfo(
        plainText,
        signedInputStream.getSigningCertificate(),
        signedInputStream.getSignatureValidationResults(),
        signedInputStream.isNonRepudiationSigned(),
        signedInputStream.getSigningTime());
  }

  /**
   * Encrypts the plainText into a package suitable for transmission
   * over an unsecured channel.
   * @param plainText the plaintext to encrypt
   * @param encryptCertificates the encryption certificates of the recipients
   *   as instances of X509Certificate.  There must be at least one certificate in this list.
   * @return contains the ciphertext
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameter is null or empty.
   * @throws CsiGeneralException if there's an IO error.
   */
  public final byte[] encryptMessage(byte[] plainText, Collection encryptCertificates)
      throws CancelledOperationException, CsiCertificateException, CsiGeneralException {
    if ((plainText == null) || (plainText.length == 0)) {
      String logString = "Null or zero-length plainText in Csi.encryptMessage.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    // First, we need to ensure that the data isn't too large.
    checkDataSize(plainText.length, MAX_NONSTREAM_CREATE_SIZE, "encrypt");

    // encryptMessageCore performs no null, empty or size check of its own; those checks live here.
    return encryptMessageCore(plainText, encryptCertificates);
  }

  private byte[] encryptMessageCore(
      byte[] plainText,
      Collection encryptCertificates)
      throws CancelledOperationException, CsiCertificateException, CsiGeneralException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    setCancelListener(new TriggerFlag());
    // Recipient validation happens in createEncryptMessageStream, so a null or empty collection
    // fails there with IllegalArgumentException.
    OutputStream outputStream =
      createEncryptMessageStream(baos, encryptCertificates);

    return pipeBytes(outputStream, baos, plainText);
  }

  /**
   * Converts every element or fails on the first bad one, so either all recipients are accepted or
   * none are. Each element is checked in a fixed order: type, then key usage, then validity
   * against m_certificateValidator. A non-X509 element gives IllegalArgumentException; the other
   * two failures give CsiCertificateException with distinct error codes.
   */
  private CertificateCollection checkedEncryptionCertificates(
      Collection encryptCertificates)
      throws CsiCertificateException {

    if ((encryptCertificates == null) || (encryptCertificates.isEmpty())) {
      String logString = "Encryption certificates passed to the Csi must contain at least one certificate.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    CertificateCollection certificateList = new CertificateCollection();

    for (Object encryptCertificate : encryptCertificates) {
      if (!(encryptCertificate instanceof X509Certificate)) {
        String logString =
            "At least one of the supplied encryption certificates is not an instance of X509Certificate.";
        Logs.log(CsiLogCategory.GENERAL, logString);
        throw new IllegalArgumentException(logString);
      }
      X509Certificate x509Certificate = (X509Certificate) encryptCertificate;
      CsiCertificate currentCertificate = new CsiCertificate(x509Certificate);

      if (currentCertificate.canDoEncryption() == false) {
        String logString =
            new StringBuffer()
            .append("Invalid key usage for encryption certificate ")
            .append("(subject name = ")
            .append(currentCertificate.getSubjectCommonName())
            .append(", issuer name = ")
            .append(currentCertificate.getIssuerCommonName())
            .append(").")
            .toString();
        throw new CsiCertificateException(ErrorCode.ENCRYPTION_CERT_NOT_APPROPRIATE, CsiLogCategory.GENERAL, logString);
      }

      if (m_certificateValidator.coreIsCertificateValid(currentCertificate) == true) {
        certificateList.addCertificate(currentCertificate);
      }
      else {
        String logString =
            new StringBuffer()
            .append("Encryption certificate is not valid ")
            .append("(subject name = ")
            .append(currentCertificate.getSubjectCommonName())
            .append(", issuer name = ")
            .append(currentCertificate.getIssuerCommonName())
            .append(").")
            .toString();
        throw new CsiCertificateException(ErrorCode.ENCRYPTION_CERT_NOT_VALID, CsiLogCategory.ERROR, logString);
      }
    }

    return certificateList;
  }

  /**
   * Copies data into outputStream, which must write into baos, then returns what reached baos. A
   * user cancellation, from the flag or from the stream, becomes CancelledOperationException; any
   * other I/O failure becomes CsiGeneralException.
   */
  private byte[] pipeBytes(OutputStream outputStream, ByteArrayOutputStream baos, byte[] data)
      throws CancelledOperationException, CsiGeneralException {
    // Allocate a buffer and copy the data into the stream.
    byte[] buffer = new byte[16384];
    ByteArrayInputStream stringBytes = new ByteArrayInputStream(data);
    try {
      int bytesRead;

      // Cancellation is polled after each 16,384-byte chunk is written, so at least one chunk is
      // always processed. For example, a 40,000-byte input is written as 16,384 + 16,384 + 7,232
      // bytes, with a check after each write.
      while ((bytesRead = stringBytes.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);

        if (m_cancelListener != null) {
          if (m_cancelListener.isTriggered()) {
            // On cancellation outputStream is left unclosed and the partial package in baos is
            // dropped. The flag is reset under the same lock setCancelListener uses, so a later
            // operation does not see it triggered.
            stringBytes.close();
            synchronized(this) {
              m_cancelListener.reset();
            }
            throw new CancelledOperationException(
                ErrorCode.USER_CANCELS_DURING_OPERATION,
                "Operation cancelled during operation.");
          }
        }
      }
      // baos is read only after this close, so anything the wrapping streams write on close ends
      // up in the returned package.
      outputStream.close();
    }
    catch (UserCancelledIOException uce) {
      throw new CancelledOperationException(
          ErrorCode.CLAPI_USER_CANCELLED_IO_EXCEPTION,
          "Operation cancelled.",
          uce,
          uce.getInvalidPasswordAttempts());
    }
    catch (IOException ioe) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_IO_EXCEPTION,
          CsiLogCategory.ERROR,
          "Operation failed.",
          ioe);
    }

    return baos.toByteArray();
  }

  /**
   * Reads the stream to its end and closes it, then returns everything read. A malformed package
   * becomes InvalidPackageException, and other read failures become CsiGeneralException.
   */
  private byte[] readInputStream(InputStream signedInputStream)
      throws CancelledOperationException, InvalidPackageException, CsiGeneralException {
    byte[] readBuffer = new byte[16384];
    // Starts with room for MAX_NONSTREAM_PROCESS_SIZE bytes on every call, whatever the size of
    // the input.
    ByteArray plainText = new ByteArray(MAX_NONSTREAM_PROCESS_SIZE);

    try {
      int bytesRead;

      while ((bytesRead = signedInputStream.read(readBuffer)) != -1) {
        // Create a byte array of the data we just read and append it to the
        // plainText byte array.
        plainText.append(readBuffer, 0, bytesRead);

        if (m_cancelListener != null) {
          if (m_cancelListener.isTriggered()) {
            // As in pipeBytes, the stream is closed and the flag reset before the cancellation is
            // thrown; the bytes read so far are discarded.
            signedInputStream.close();
            synchronized(this) {
              m_cancelListener.reset();
            }
            throw new CancelledOperationException(
                ErrorCode.USER_CANCELS_DURING_OPERATION,
                "Operation cancelled while reading input stream.");
          }
        }
      }
      signedInputStream.close();
    }
    catch(BadMessageFormatException bmfe) {
      throw new InvalidPackageException(
          ErrorCode.CLAPI_BAD_MESSAGE_FORMAT_EXCEPTION,
          CsiLogCategory.ERROR,
          "Failed while reading input stream.",
          bmfe);
    }
    catch(IOException ioe) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_IO_EXCEPTION,
          CsiLogCategory.ERROR,
          "Failed while reading input stream.",
          ioe);
    }
    catch (ASN1RuntimeException ae) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_BAD_MESSAGE_FORMAT_EXCEPTION,
          CsiLogCategory.ERROR,
          "Failed while reading input stream.",
          ae);
    }

    return plainText.getDefensiveBytes();
  }

  /**
   * Decrypts the cipherTextPackage.
   *
   * @param cipherTextPackage the ciphertext package containing encrypted
   *   data, encryption algorithm used, IV if required, certificate hints to
   *   decrypt the data, and certificate used to encrypt.
   * @return the plain text data.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameter is null.
   * @throws CsiGeneralException if there's an IO error.
   */
  public final byte[] decryptMessage(byte[] cipherTextPackage)
      throws CancelledOperationException, InvalidPackageException, CsiGeneralException {
    // As in verifySignedMessage, only null is rejected; an empty array goes on to the parser.
    if (cipherTextPackage == null) {
      String logString = "Null cipherTextPackage in Csi.decryptMessage.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    checkDataSize(cipherTextPackage.length, MAX_NONSTREAM_PROCESS_SIZE, "decrypt");
    setCancelListener(new TriggerFlag());

    InputStream inputStream =
        createDecryptMessageStream(new ByteArrayInputStream(cipherTextPackage));
    byte[] plainText = readInputStream(inputStream);
    return plainText;
  }

  /**
   * Signs the data, including the certificate used to sign,
   * and encrypts it into a package suitable for transmission
   * over an unsecured channel.
   * @param plainText the plain text data to sign.
   * @param signingTermsConditions the terms and conditions under which this
   *    user authenticates themselves (i.e. signs the data).
   * @param encryptCertificates the encryption certificates of the recipients
   *   as instances of X509Certificate.
   * @return a package containing the signed, encrypted data.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameters are null.
   * @throws CsiCertificateException if one of the certificates is invalid.
   * @throws CsiGeneralException if there's an IO error.
   */
  public final byte[] signForAuthenticationAndEncrypt(
      byte[] plainText,
      String signingTermsConditions,
      Collection encryptCertificates)
      throws CancelledOperationException, CsiCertificateException, CsiGeneralException {
    if ((plainText == null) || (plainText.length == 0)) {
      String logString =
          "Null or zero-length plainText in Csi.signForAuthenticationAndEncrypt.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    // First, we need to ensure that the data isn't too large.
    checkDataSize(plainText.length, MAX_NONSTREAM_CREATE_SIZE, "sign and encrypt");

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    setCancelListener(new TriggerFlag());
    OutputStream outputStream =
      createSignForAuthenticationAndEncryptStream(baos, signingTermsConditions, encryptCertificates);

    return pipeBytes(outputStream, baos, plainText);
  }

  /**
   * Signs the data, including the certificate used to sign,
   * and encrypts it into a package suitable for transmission
   * over an unsecured channel.
   * <BR><I>NB: only MIME-type of text/plain is supported</I>.
   * @param plainText the plain text data to sign.
   * @param signingTermsConditions the terms and conditions under which this
   *    user authenticates themselves (i.e. signs the data).
   * @param encryptCertificates the encryption certificates of the recipients
   *   as instances of X509Certificate.
   * @return a package containing the signed, encrypted data.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameters are null.
   * @throws CsiCertificateException if one of the certificates is invalid.
   * @throws UnsupportedOperationException if the engine is running in server mode.
   * @throws CsiGeneralException if there is an IO error.
   */
  public final byte[] signForNonRepudiationAndEncrypt(
      byte[] plainText,
      MimeType dataType,
      String signingTermsConditions,
      Collection encryptCertificates)
      throws CancelledOperationException, CsiCertificateException, CsiGeneralException {

    // All argument checks, the server-mode refusal and the size prompt come from
    // signForNonRepudiation; this method adds none of its own before signing.
    byte[] signedText = signForNonRepudiation(plainText, dataType, signingTermsConditions);

    // Goes straight to encryptMessageCore, so the signed package is not measured against the
    // create limit a second time. The recipient certificates are only checked from here, after the
    // user has already picked a certificate and signed. A null, empty or invalid recipient list
    // therefore fails only after signing.
    return encryptMessageCore(signedText, encryptCertificates);
  }

  /**
   * Verifies the signed, encrypted data.
   *
   * @param signedEncryptedPackage the package containing encrypted, signed,
   *    certificate used to sign, certificate hints to decrypt the data, and
   *    certificate used to encrypt.
   * @return the decrypted, verified data, signer's certificate and status of verification/encryption.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameter is null.
   * @throws InvalidPackageException if the package is badly formatted.
   * @throws CsiGeneralException if there's an IO error.
   */
  public final MessageInfo decryptAndVerifySignedMessage(byte[] signedEncryptedPackage)
      throws CancelledOperationException, InvalidPackageException, CsiGeneralException {
    if (signedEncryptedPackage == null) {
      String logString = "Null signedEncryptedPackage in Csi.decryptAndVerifySignedMessage.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    checkDataSize(signedEncryptedPackage.length, MAX_NONSTREAM_PROCESS_SIZE, "decrypt and verify");
    setCancelListener(new TriggerFlag());

    SignedMessageInputStream signedInputStream = createDecryptAndVerifySignedMessageStream(
        new ByteArrayInputStream(signedEncryptedPackage));

    // Read all of the plaintext from the decoder.
    byte[] plainText = readInputStream(signedInputStream);

    // Return the results of the decoding.
    return new MessageInfo(
        plainText,
        signedInputStream.getSigningCertificate(),
        signedInputStream.getSignatureValidationResults(),
        signedInputStream.isNonRepudiationSigned(),
        signedInputStream.getSigningTime());
  }

  /**
   * Creates an outputStream that signs for authentication the data and includes the certificate
   * used to sign.
   *
   * @param destination the outputStream for the signed message to go to.
   * @param signingTermsConditions the terms and conditions under which this signing occurs.
   * @return an encoded output stream to write to.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameter is null.
   * @throws CsiGeneralException if there's an IO error.
   */
  public final OutputStream createSignForAuthenticationStream(
      OutputStream destination,
      String signingTermsConditions)
      throws CancelledOperationException, CsiGeneralException {

    if (destination == null) {
      String logString = "Null destination in Csi.createSignForAuthenticationStream.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    if (signingTermsConditions == null) {
      String logString =
        "Null signingTermsConditions in Csi.createSignForAuthenticationStream.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    try {
      CsiCertificate userCert;

      if (m_serverMode) {
        // Server mode never prompts; it signs with the preferred authentication certificate from
        // UserPreferences.
        userCert = UserPreferences.getPreferredAuthenticationCertificate();

        if (userCert == null) {
          String logString =
              "The default signing certificate has not been configured for server-side use.  "
              + "Run the Management Utility and select the default certificate.";
          Logs.log(CsiLogCategory.ERROR, logString);
          // This IllegalStateException is thrown inside the try, so the RuntimeException handler
          // below catches it. The caller therefore receives a CsiGeneralException with
          // CLAPI_RUNTIME_EXCEPTION, not the IllegalStateException itself.
          throw new IllegalStateException(logString);
        }
      }
      else {
        userCert =
            m_certificateSelector.getSigningCertificate(
                false,
                signingTermsConditions,
                m_abnCertificateSelectionFilter);

        if (userCert == null) {
          throw new CancelledOperationException(
              ErrorCode.USER_CANCELS_IN_HAPI,
              "The user does not want to sign, or no signing certificates are available.");
        }
      }

      SigningParameters2 signingParameters = new SigningParameters2(userCert);
      // Authentication signing always clears the non-repudiation flag; non-repudiation signing
      // goes through NonRepudiationSign instead.
      signingParameters.nonRepudiationIsIntended = false;

      SignedOutputStream signedOutputStream =
        m_packageFormat.getSignedOutputStream(destination, signingParameters);

      ProgressOutputStream progressStream;

      // m_cancelListener stays null until a byte-array operation or setCancelListener assigns one.
      // A stream created through this public method before that gets no dialog; afterwards it
      // reuses whichever listener was assigned last.
      if (m_showUpdateDialog && (m_cancelListener != null)) {
        ProgressDialog progressDialog =
          new ProgressDialog("CSI - Signing in progress",
                "Please wait while this message is signed.",
                m_cancelListener);
        progressDialog.setSignedStream(signedOutputStream);

        progressStream = new ProgressOutputStream(signedOutputStream, m_certificateSelector, progressDialog);
      }
      else {
        progressStream = new ProgressOutputStream(signedOutputStream, m_certificateSelector);
      }

      return progressStream;
    }
    catch (CertStoreException cse) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_CERT_STORE_EXCEPTION,
          CsiLogCategory.ERROR,
          "Sign for authentication operation failed.",
          cse);
    }
    catch (UserCancelledIOException uce) {
      throw new CancelledOperationException(ErrorCode.CLAPI_USER_CANCELLED_IO_EXCEPTION,
          "Sign for authentication operation cancelled.",
          uce,
          uce.getInvalidPasswordAttempts());
    }
    catch (IOException ioe) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_IO_EXCEPTION,
          CsiLogCategory.ERROR,
          "Sign for authentication operation failed.",
          ioe);
    }
    catch (RuntimeException ae) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_RUNTIME_EXCEPTION,
          CsiLogCategory.GENERAL,
          "Sign for authentication operation failed.",
          ae);
    }
  }

  /**
   * Creates a SignedMessageStream to verify and decode a signed message from an
   * InputStream.
   *
   * @param signedPackage the package containing the signed data and certificate.
   * @return the SignedMessageStream.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameter is null.
   * @throws CsiGeneralException if there's an IO error.
   */
  public final SignedMessageInputStream createVerifySignedMessageStream(InputStream signedPackage)
      throws CancelledOperationException, InvalidPackageException, CsiGeneralException {

    if (signedPackage == null) {
      String logString = "Null signedPackage in Csi.createVerifySignedMessageStream.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    // Open an input stream for reading the signed message.
    SignedInputStream inputStream;
    try {
      inputStream = m_packageFormat.getSignedInputStream(signedPackage);
    }
    catch (BadMessageFormatException bmfe) {
      throw new InvalidPackageException(
          ErrorCode.CLAPI_BAD_MESSAGE_FORMAT_EXCEPTION,
          CsiLogCategory.GENERAL,
          "Verify operation failed.",
          bmfe);
    }
    catch (IOException ioe) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_IO_EXCEPTION,
          CsiLogCategory.ERROR,
          "Verify operation failed.",
          ioe);
    }
    catch (RuntimeException ae) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_RUNTIME_EXCEPTION,
          CsiLogCategory.GENERAL,
          "Verify operation failed.",
          ae);
    }

    // Wrap whatever input stream implementation we receive with one that
    // also performs signature verification.
    ProgressInputStream progressStream;

    if (m_showUpdateDialog && (m_cancelListener != null)) {
      ProgressDialog progressDialog =
        new ProgressDialog("CSI - Verifying in progress",
              "Please wait while this message is verified.",
              m_cancelListener);
      progressStream = new ProgressInputStream(inputStream, progressDialog);
      SignedMessageInputStream result = new SignedMessageInputStream(progressStream, inputStream, m_certificateValidator);
      progressDialog.setSignedStream(result);

      return result;
    }
    else {
      progressStream = new ProgressInputStream(inputStream);
      SignedMessageInputStream result = new SignedMessageInputStream(progressStream, inputStream, m_certificateValidator);

      return result;
    }
  }

  /**
   * Creates an outputstream that encrypts the plainText into a package suitable
   * for transmission over an unsecured channel.
   *
   * @param destination The outputStream that will contain the message in its
   * ciphertext form.
   * @param encryptCertificates the encryption certificates of the recipients
   *   as instances of X509Certificate.  There must be at least one certificate in this list.
   * @return an outputStream to encrypt the data into a package.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameter is null.
   * @throws CsiGeneralException if there's an IO error.
   */
  public final OutputStream createEncryptMessageStream(OutputStream destination,
                                     Collection encryptCertificates)
      throws CancelledOperationException, CsiCertificateException, CsiGeneralException {

    if (destination == null) {
      String logString = "Null destination in Csi.createEncryptMessageStream.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    if ((encryptCertificates == null) || (encryptCertificates.isEmpty())) {
      String logString = "Null or empty encryptionCertificates in Csi.createEncryptMessageStream.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    // Called outside the try, so CsiCertificateException and the IllegalArgumentException for a
    // non-X509 element reach the caller unwrapped rather than through the RuntimeException
    // handler.
    CertificateCollection certificateCollection = checkedEncryptionCertificates(encryptCertificates);

    CancellableOutputStream outputStream;
    try {
      EnvelopingOptions enveloping = new EnvelopingOptions(certificateCollection);

      outputStream = m_packageFormat.getEnvelopedOutputStream(destination, enveloping);
    }
    catch (IOException ioe) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_IO_EXCEPTION,
          CsiLogCategory.ERROR,
          "Encryption operation failed.",
          ioe);
    }
    catch (RuntimeException ae) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_RUNTIME_EXCEPTION,
          CsiLogCategory.GENERAL,
          "Encryption operation failed.",
          ae);
    }

    ProgressOutputStream progressStream;

    if (m_showUpdateDialog && (m_cancelListener != null)) {
      ProgressDialog progressDialog =
        new ProgressDialog("CSI - Encrypt in progress",
              "Please wait while this message is encrypted.",
              m_cancelListener);
      progressDialog.setSignedStream(outputStream);

      progressStream = new ProgressOutputStream(outputStream, m_certificateSelector, progressDialog);
    }
    else {
      progressStream = new ProgressOutputStream(outputStream, m_certificateSelector);
    }

    return progressStream;
  }

  /**
   * Creates the Inputstream that decrypts the cipherText into a package suitable
   * for transmission over an unsecured channel.
   *
   * @param cipherText package containing encrypted data, info to decrypt the
   *         data, certificates required and encrypting certificate.
   * @return an inputStream to decrypt the data into a package.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameter is null.
   * @throws CsiGeneralException if there's an IO error.
   */
  public final InputStream createDecryptMessageStream(InputStream cipherText)
      throws CancelledOperationException, InvalidPackageException, CsiGeneralException {
    if (cipherText == null) {
      String logString = "Null cipherText in Csi.createDecryptMessageStream.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    // Obtain the set of local certificates (that have private keys) that can
    // be used for decryption.
    CipherInfoInputStream envelopedInputStream;

    try {
      CertificateCollection certificateCollection =
        CertificateStore.getInstance().getAllConfidentialityCertificates();

      // With no confidentiality certificate in the store the call fails here, before any byte of
      // cipherText is read.
      if (certificateCollection.isEmpty()) {
        String logString = "No suitable keys for message decryption.";
        throw new CsiGeneralException(
            ErrorCode.USER_HAS_NO_DECRYPTION_KEYS,
            CsiLogCategory.ERROR,
            logString);
      }

      // Start reading the ciphertext from the input stream.
      envelopedInputStream = m_packageFormat.getEnvelopedInputStream(cipherText, certificateCollection);
    }
    catch (UserCancelledIOException uce) {
      throw new CancelledOperationException(
          ErrorCode.CLAPI_USER_CANCELLED_IO_EXCEPTION,
          "Decryption operation failed.",
          uce,
          uce.getInvalidPasswordAttempts());
    }
    catch (BadMessageFormatException bmfe) {
      throw new InvalidPackageException(
          ErrorCode.CLAPI_BAD_MESSAGE_FORMAT_EXCEPTION,
          CsiLogCategory.GENERAL,
          "Decryption operation failed.",
          bmfe);
    }
    catch (IOException ioe) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_IO_EXCEPTION,
          CsiLogCategory.ERROR,
          "Decryption operation failed.",
          ioe);
    }
    catch(CertStoreException cse) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_CERT_STORE_EXCEPTION,
          CsiLogCategory.ERROR,
          "Decryption operation failed.",
          cse);
    }
    catch (RuntimeException ae) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_RUNTIME_EXCEPTION,
          CsiLogCategory.GENERAL,
          "Decryption operation failed.",
          ae);
    }

    InputStream inputStream;

    if (m_showUpdateDialog && (m_cancelListener != null)) {
      ProgressDialog progressDialog =
        new ProgressDialog("CSI - Decrypting in progress",
                "Please wait while this message is decrypted.",
                m_cancelListener);
      progressDialog.setSignedStream(envelopedInputStream);

      inputStream = new ProgressInputStream(envelopedInputStream, progressDialog);
    }
    else {
      // Without a dialog the enveloped stream is returned unwrapped, unlike the verify paths,
      // which always wrap in a ProgressInputStream.
      inputStream = envelopedInputStream;
    }

    return inputStream;
  }

  /**
   * Creates an outputstream that signs for authentication the data, including the certificate used to sign,
   * and encrypts it into a package suitable for transmission over an unsecured channel.
   *
   * @param destination the outputstream where the results end up
   * @param signingTermsConditions the terms and conditions under which this
   *    user authenticates themselves (i.e. signs the data).
   * @param encryptCertificates the encryption certificates of the recipients
   *   as instances of X509Certificate.
   * @return the outputstream in which the plaintext data to sign and encrypt can be added to.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameters are null.
   * @throws CsiCertificateException if one of the certificates is invalid.
   * @throws CsiGeneralException if there's an IO error.
   */
  public final OutputStream createSignForAuthenticationAndEncryptStream(OutputStream destination,
                         String signingTermsConditions,
                       Collection encryptCertificates)
      throws CancelledOperationException, CsiCertificateException, CsiGeneralException {

    if (destination == null) {
      String logString =
          "Null destination in Csi.createSignForAuthenticationAndEncryptStream.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    if (signingTermsConditions == null) {
      String logString = "Null signingTermsConditions in Csi.createSignForAuthenticationAndEncryptStream.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    if ((encryptCertificates == null) || (encryptCertificates.isEmpty())) {
      String logString = "Null or zero-length encryptionCertificates in Csi.createSignForAuthenticationAndEncryptStream.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    // Recipients are checked before the signing certificate is chosen, so a bad recipient list
    // fails without prompting the user to sign. This call is outside the try, so its exceptions
    // are not wrapped.
    CertificateCollection certificateCollection = checkedEncryptionCertificates(encryptCertificates);

    try {
      EnvelopingOptions enveloping = new EnvelopingOptions(certificateCollection);
      CancellableOutputStream envelopedOutputStream =
          m_packageFormat.getEnvelopedOutputStream(destination, enveloping);

      CsiCertificate userCert;

      if (m_serverMode) {
        userCert = UserPreferences.getPreferredAuthenticationCertificate();

        if (userCert == null) {
          String logString =
              "The default signing certificate has not been configured for server-side use.  "
              + "Run the Management Utility and select the default certificate.";
          Logs.log(CsiLogCategory.ERROR, logString);
          // As in createSignForAuthenticationStream, this is caught by the RuntimeException
          // handler below and reaches the caller as a CsiGeneralException.
          throw new IllegalStateException(logString);
        }
      }
      else {
        userCert =
            m_certificateSelector.getSigningCertificate(
                false,
                signingTermsConditions,
                m_abnCertificateSelectionFilter);

        if (userCert == null) {
          throw new CancelledOperationException(
              ErrorCode.USER_CANCELS_IN_HAPI,
              "The user does not want to sign, or no signing certificates are available.");
        }
      }

      SigningParameters2 signingParameters = new SigningParameters2(userCert);
      signingParameters.nonRepudiationIsIntended = false;

      // The signed stream writes into the enveloped stream, so data is signed first and the signed
      // package is then encrypted.
      SignedOutputStream signedOutputStream =
        m_packageFormat.getSignedOutputStream(envelopedOutputStream, signingParameters);

      ProgressOutputStream progressStream;

      if (m_showUpdateDialog && (m_cancelListener != null)) {
        ProgressDialog progressDialog =
          new ProgressDialog("CSI - Signing and encrypting in progress",
              "Please wait while this message is signed and encrypted.",
              m_cancelListener);
        progressStream = new ProgressOutputStream(signedOutputStream, m_certificateSelector, progressDialog);
        progressDialog.setSignedStreams(signedOutputStream, envelopedOutputStream);
      }
      else {
        progressStream = new ProgressOutputStream(signedOutputStream, m_certificateSelector);
      }

      return progressStream;
    }
    catch (UserCancelledIOException uce) {
      throw new CancelledOperationException(
          ErrorCode.CLAPI_USER_CANCELLED_IO_EXCEPTION,
          "Sign for authentication and encrypt operation cancelled.",
          uce,
          uce.getInvalidPasswordAttempts());
    }
    catch (IOException ioe) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_IO_EXCEPTION,
          CsiLogCategory.ERROR,
          "Sign for authentication and encrypt operation failed.",
          ioe);
    }
    catch(CertStoreException cse) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_CERT_STORE_EXCEPTION,
          CsiLogCategory.ERROR,
          "Sign for authentication and encrypt operation failed.",
          cse);
    }
    catch (RuntimeException ae) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_RUNTIME_EXCEPTION,
          CsiLogCategory.GENERAL,
          "Sign for authentication and encrypt operation failed.",
          ae);
    }
  }

  /**
   * Creates an inputstream depackages, verifies the signature and decrypts signed encrypted data.
   *
   * @param cipherText the package containing encrypted, signed, certificate used to sign, certificate
   *    hints to decrypt the data, and certificate used to encrypt.
   * @return the inputstream where the results are streamed to.
   * @throws CancelledOperationException if the operation was cancelled.
   * @throws IllegalArgumentException if the parameter is null.
   * @throws InvalidPackageException if decryption fails.
   * @throws CsiGeneralException if there's an IO error.
   */
  public final SignedMessageInputStream createDecryptAndVerifySignedMessageStream(InputStream cipherText)
      throws CancelledOperationException, InvalidPackageException, CsiGeneralException {
    if (cipherText == null) {
      String logString = "Null cipherText in Csi.createDecryptAndVerifySignedMessageStream.";
      Logs.log(CsiLogCategory.GENERAL, logString);
      throw new IllegalArgumentException(logString);
    }

    // Obtain the set of local certificates (that have private keys) that can
    // be used for decryption.
    CipherInfoInputStream envelopedInputStream;
    SignedInputStream signedInputStreamInner;

    try {
      CertificateCollection certificateCollection =
        CertificateStore.getInstance().getAllConfidentialityCertificates();

      if (certificateCollection.isEmpty()) {
        String logString = "No suitable keys for message decryption.";
        throw new CsiGeneralException(
            ErrorCode.USER_HAS_NO_DECRYPTION_KEYS,
            CsiLogCategory.ERROR,
            logString);
      }

      // Start reading the ciphertext from the input stream.
      envelopedInputStream = m_packageFormat.getEnvelopedInputStream(cipherText, certificateCollection);

      // The signature reader sits on top of the decrypting stream, the reverse of the
      // sign-then-encrypt layering in createSignForAuthenticationAndEncryptStream.
      signedInputStreamInner = m_packageFormat.getSignedInputStream(envelopedInputStream);
    }
    catch (UserCancelledIOException uce) {
      throw new CancelledOperationException(
          ErrorCode.CLAPI_USER_CANCELLED_IO_EXCEPTION,
          "Decryption operation cancelled.",
          uce,
          uce.getInvalidPasswordAttempts());
    }
    catch (BadMessageFormatException bmfe) {
      throw new InvalidPackageException(
          ErrorCode.CLAPI_BAD_MESSAGE_FORMAT_EXCEPTION,
          CsiLogCategory.GENERAL,
          "Decryption operation failed.",
          bmfe);
    }
    catch (IOException ioe) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_IO_EXCEPTION,
          CsiLogCategory.ERROR,
          "Decryption operation failed.",
          ioe);
    }
    catch(CertStoreException cse) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_CERT_STORE_EXCEPTION,
          CsiLogCategory.ERROR,
          "Decryption operation failed.",
          cse);
    }
    catch (RuntimeException ae) {
      throw new CsiGeneralException(
          ErrorCode.CLAPI_RUNTIME_EXCEPTION,
          CsiLogCategory.GENERAL,
          "Decryption operation failed.",
          ae);
    }

    // Wrap whatever input stream implementation we receive with one that
    // also performs signature verification.
    SignedMessageInputStream signedMessageStream;
    ProgressInputStream progressStream;

    if (m_showUpdateDialog && (m_cancelListener != null)) {
      ProgressDialog progressDialog =
        new ProgressDialog("CSI - Decrypting and verifying in progress",
                "Please wait while this message is decrypted and verified.",
                m_cancelListener);
      progressStream = new ProgressInputStream(signedInputStreamInner, progressDialog);

      signedMessageStream = new SignedMessageInputStream(progressStream, signedInputStreamInner, m_certificateValidator);
      progressDialog.setSignedStreams(signedMessageStream, envelopedInputStream);
    }
    else {
      progressStream = new ProgressInputStream(signedInputStreamInner);

      signedMessageStream = new SignedMessageInputStream(progressStream, signedInputStreamInner, m_certificateValidator);
    }

    return signedMessageStream;
  }
}
