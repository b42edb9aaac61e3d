/*
 * Callback that decides per certificate whether it passes; CertificateStore installs one into
 * AllTokens.
 */
package au.gov.briravik.clapi.crypto;

public interface CertificateFilter
{

    public abstract boolean filterCertificate(CsiCertificate csicertificate);
}
