package au.gov.briravik.chunk;

import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * SignatureCheck is a class used to represent the results of the signature
 * check of a certificate in its chain. A signature test is a procedure
 * designed to ensure that a certificate in its chain was correctly signed
 * by its issuer.
 */
public final class SignatureCheck extends Check
{
  /**
   * This is the only constructor used in the SignatureCheck class.  The CSI
   * calls this constructor when it is asked to verify a particular certificate.
   *
   * @param certificate X509Certificate containing cert requiring signature validation.
   *
   */
    SignatureCheck(X509Certificate certificate)
    {
        super();

        assert(certificate != null);

        // Tells the client the type of check performed. Only one type of
        // check exists for a SignatureCheck.
        this.checkType = "Signature";

        // Get the chain of the certificate in question. The certificate chain
        // facilitates access to the issuer's certificate - this will be used
        // to extract the issuer's public key which is then used to verify the
        // certificate's signature, that is that the certificate was signed
        // with the issuer's private key.
        CsiCertificate csiCert = new CsiCertificate(certificate);

        // Neither flag is set if the chain yields no issuer, so the check reads as not performed
        // rather than failed.
        X509Certificate issuerCert =
                CertificateStore.getInstance().getCertificateChain(csiCert).getIssuerCertificate(csiCert);

        // Check the signature only if an issuer certificate was found.
        if (issuerCert != null)
        {
            // Each caught exception leaves passed false. The finally block marks the check
            // performed in every case, so performed-but-not-passed means verification was
            // attempted and failed.
            try
            {
                // Obtain the issuer's public key from its certificate and use
                // it to verify the certificate in question. If verification
                // succeeds, the certificate was signed with the issuer's
                // private key.
                PublicKey key = issuerCert.getPublicKey();
                // verify returns normally only when the signature checks out, so setCheckPassed is
                // reached only then.
                certificate.verify(key);

                // If the call to certificate.verify() succeeds and does not
                // throw an exception then the signature was correct.
                setCheckPassed();
            }
            catch (CertificateException certificateException)
            {
                // The certificate could not be processed; the check fails.
            }
            catch (NoSuchAlgorithmException noSuchAlgorithmException)
            {
                // The signature algorithm is not supported; the check fails.
            }
            catch (InvalidKeyException invalidKeyException)
            {
                // If the key was invalid, the certificate is judged not to
                // have a valid signature.
            }
            catch (NoSuchProviderException noSuchProviderException)
            {
                // No security provider is available; the check fails.
            }
            catch (SignatureException signatureException)
            {
                // When a signature exception is thrown, the certificate has
                // not been signed with a correct signature.
            }
            finally
            {
                // Finally the check is marked as performed.
                setCheckPerformed();
            }
        }
    }
}
