package au.gov.briravik.clapi.certs;

import java.security.Provider;

/**
 * JCA provider of the CSI X.509 <code>CertificateFactory</code>, which reads
 * DER, BER and PEM certificates, PKCS#7 certificate bundles and CRLs.
 */
public final class CsiX509Provider extends Provider {

    /**
     * Registers <code>CsiX509CertificateFactory</code> as "X509" and "X.509".
     */
    public CsiX509Provider() {
        super("CSIX509", "1.0", "CSI X.509 certificate factory");
        // The alias makes CertificateFactory.getInstance("X.509") resolve to the same factory
        // class.
        put("CertificateFactory.X509", CsiX509CertificateFactory.class.getName());
        put("Alg.Alias.CertificateFactory.X.509", "X509");
    }
}
