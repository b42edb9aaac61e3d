package au.gov.briravik.chunk;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * Validity check encapsulates a built-in check that validates the validity window of a certificate.
 */
public final class ValidityCheck extends Check {
    /**
     * Constructor.
     * @param cert The certificate to validate.
     */
    ValidityCheck(X509Certificate cert) {
        assert cert != null;

        this.checkType = "Validity";

        try {
            // Compares the validity window against the current time.
            cert.checkValidity();
            this.setCheckPassed();
        } catch (CertificateExpiredException e) {
            // Expired: the check is performed but not passed.
        } catch (CertificateNotYetValidException e1) {
            // Not yet valid: the check is performed but not passed.
        } finally {
            // Runs in finally, so the check counts as performed whether it passed or not. It is
            // passed only when checkValidity returns normally.
            this.setCheckPerformed();
        }
    }
}
