package au.gov.briravik.clapi.crypto;

/**
 * <p>Certificate filter that passes only certificates that carry no ABN.</p>
 */
public class AbnDscCertificateFilter
implements CertificateFilter
{
    /**
    * <p>This method determines if an individual certificate matches the
    * filter's criteria.</p>
    * 
    * @param cert <code>(CsiCertificate)</code> The certificate to filter.
    * @return <code>(boolean)</code> TRUE if the certificate passes the
    *         filter, FALSE otherwise.
    * @throws IllegalArgumentException if <code>cert</code> is null.
    */
    public boolean filterCertificate(CsiCertificate cert)
    {
        // A null certificate is rejected outright rather than counted as passing or failing the
        // filter.
        if (cert == null)
        {
            throw new IllegalArgumentException("AbnDscCertificateFilter.filterCertificate(CsiCertificate) - The supplied CsiCertificate is null.");
        }

        // Only a null ABN passes; any non-null ABN value, even an empty string, fails the filter.
        return (cert.getAbn() == null);
    }
}
