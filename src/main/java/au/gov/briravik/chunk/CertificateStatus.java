package au.gov.briravik.chunk;

import java.security.cert.X509Certificate;

/**
 * CertificateStatus is a read-only class used to represent the results of
 * checks performed on a certificate. It comprises four attributes: a
 * CertificateId, a ValidityCheck, a SignatureCheck and a ThirdPartyCheck.
 * Each check contains the result of carrying out a series of actions on the
 * certificate.
 */
public final class CertificateStatus
{

  /**
   * <p>Returns the ID of the certificate. Please see the {@code CertificateId}
   * class description for details of what access to a certificate the CSI grants
   * to its clients.</p>
   *
   * @return CertificateId of the certificate.
   */
  public CertificateId getCertificateId()
  {
    return (this.certificateId);
  }

  /**
   * <p>Returns the result of the validity test of the certificate.</p>
   *
   * @return ValidityCheck containing details of whether a certificate was valid.
   */
  public ValidityCheck getValidityCheck()
  {
    return (this.validityCheck);
  }

  /**
   * <p>Returns the result of the signature test of the certificate.</p>
   *
   * @return SignatureCheck containing details of whether the signature on a
   * certificate was correct.
   */
  public SignatureCheck getSignatureCheck()
  {
    return (this.signatureCheck);
  }

  /**
   * <p>Returns the result of the third-party test of the certificate.</p>
   *
   * @return ThirdPartyCheck is the result of performing the third-party test.
   */
  public ThirdPartyCheck getThirdPartyCheck()
  {
    return (this.thirdPartyCheck);
  }

  /**
   * This is a package private constructor to allow constructing a
   * CertificateStatus object given an X.509 certificate. The CertificateStatus
   * comprises four elements - a CertificateId, a ValidityCheck, a
   * SignatureCheck and a ThirdPartyCheck.
   *
   * @param certificate X509Certificate represents the input certificate being
   * checked.
   */
  CertificateStatus(X509Certificate certificate)
  {
    super();

    // Checked only with assertions enabled. Otherwise a null certificate fails inside
    // CertificateId.
    assert (certificate != null);

    // The certificate ID for a certificate is its issuer name and its
    // certificate serial number.
    this.certificateId = new CertificateId(certificate);

    // Validity, signature and third-party checks are created.
    // All these are stored within the publicly accessible objects.
    this.validityCheck = new ValidityCheck(certificate);
    // SignatureCheck looks up the issuer in the certificate store and verifies the signature right
    // here, so the checks run when the status is built.
    this.signatureCheck = new SignatureCheck(certificate);
    // ThirdPartyCheck is built without the certificate.
    this.thirdPartyCheck = new ThirdPartyCheck();
  }

  /**
   * The fields are set only in the constructor and have no setters, which keeps the status
   * read-only.
   */
  private CertificateId certificateId;

  private ValidityCheck validityCheck;

  private SignatureCheck signatureCheck;

  private ThirdPartyCheck thirdPartyCheck;
}
