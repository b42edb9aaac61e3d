package au.gov.briravik.clapi.crypto;

/**
 * <p>This class is a container for a set of digital signing certificates
 * for a single ABN holder.  The set MUST contain an authentication
 * certificate, an non-repudiation certificate, and a confidentiality
 * certificate.  The certificates may be nulls, however non-null
 * certificates MUST share the same ABN.</p>
 */
public class AbnDscSet
{
  private CsiCertificate m_authenticationCertificate = null;
  private CsiCertificate m_nonRepudiationCertificate = null;
  private CsiCertificate m_confidentialityCertificate = null;
  
  
  /**
   * Create a new AbnDscSet object.  NOTE: It is a requirement that all
   * non-null certificates share the same ABN value.  If this condition
   * is not met an IllegalArgumentException will be thrown.
   * @param authenticationCertificate (CsiCertificate)
   * @param nonRepudiationCertificate (CsiCertificate)
   * @param confidentialityCertificate (CsiCertificate)
   */
  public AbnDscSet(CsiCertificate authenticationCertificate,
                   CsiCertificate nonRepudiationCertificate,
                   CsiCertificate confidentialityCertificate)
  {
    boolean abnFound = false;
    String abn = "";
                      
    // The first non-null certificate, in the order authentication, non-repudiation,
    // confidentiality, supplies the reference ABN that later certificates must equal.
    if (authenticationCertificate != null)
    {
      abn = authenticationCertificate.getAbn();
      abnFound = true;
    }
    
    if (nonRepudiationCertificate != null)
    {
      if (abnFound == true)
      {
        // String.equals is an exact, case-sensitive match, so ABNs differing only in formatting
        // cause a throw.
        if (abn.equals(nonRepudiationCertificate.getAbn()) == false)
        {
          throw new IllegalArgumentException("The certificates passed into the AbnDscSet must all have the same ABN.");
        }
      }
      else
      {
        abnFound = true;
        abn = nonRepudiationCertificate.getAbn();
      }
    }
    
    // Confidentiality is checked last, so it never needs to set the reference ABN; if it is the
    // only non-null certificate, nothing is compared.
    if (confidentialityCertificate != null)
    {
      if (abnFound == true)
      {
        if (abn.equals(confidentialityCertificate.getAbn()) == false)
        {
          throw new IllegalArgumentException("The certificates passed into the AbnDscSet must all have the same ABN.");
        }
      }
    }
              
    // Fields are assigned only after every check passes, so a mismatch throws before any state is
    // stored.
    m_authenticationCertificate = authenticationCertificate;
    m_nonRepudiationCertificate = nonRepudiationCertificate;
    m_confidentialityCertificate = confidentialityCertificate;
  }
  
  
  public CsiCertificate getAuthenticationCertificate() {
    return m_authenticationCertificate;
  }
  
  public CsiCertificate getNonRepudiationCertificate() {
    return m_nonRepudiationCertificate;
  }  
  
  public CsiCertificate getConfidentialityCertificate() {
    return m_confidentialityCertificate;
  }
  
  
  /**
   * The AbnDscSet is 'broken' when any of its three certificates
   * is missing.
   * @return (boolean) TRUE if any certificate is null.
   */
  boolean isBrokenAbnDscSet()
  {
    // Null certificates are allowed by the constructor, so a set can exist and still be broken.
    return ((m_authenticationCertificate == null) ||
            (m_nonRepudiationCertificate == null)
            ||
            (m_confidentialityCertificate == null));
  }
}
