package au.gov.briravik.clapi.crypto;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Collect a group of Signing, NonRepudiation and Confidentiality certificates
 * together, keyed by certificate type, and track the validity date range
 * covered by the set as a whole.
 */
public class CertificateSet2
{

    public static final String SIGNING_TYPE = "A";

    public static final String NON_REPUDIATION_TYPE = "NR";

    public static final String CONFIDENTIALITY_TYPE = "C";

    /**
     * Keyed by the three type constants. Setters store null as well, so a type can map to null.
     */
    private Map certificatesByType = new HashMap(3);

    // Save off a tree view of the cert group
    private PersonalCertGroupDisplayInfo storeView = null;

    // Validity data
    private Date earliestNotBefore = new Date();
    /**
     * Both bounds start at the construction instant and are only ever widened. The range therefore
     * always contains that instant, whatever the certificates' own dates are.
     */
    private Date latestNotAfter = new Date();


    /**
     * Find a representative certificate to use for the whole set.  Priority
     * is Signing, then NonRepudiation, then Confidentiality.  If one of these
     * certificates does not appear in the set, the next is attempted.
     * @return a representative certificate, or null if the set is empty.
     */
    public final CsiCertificate getPrimaryCertificate()
    {
        // Fixed priority: Signing, then NonRepudiation, then Confidentiality. Returns null only
        // when all three are absent.
        CsiCertificate exemplar = getSigningCertificate();
        if (exemplar == null)
        {
            exemplar = getNonRepudiationCertificate();
        }
        if (exemplar == null)
        {
            exemplar = getConfidentialityCertificate();
        }
        return exemplar;
    }


    public CertificateCollection toCertificateCollection()
    {
        CertificateCollection collection = new CertificateCollection();
        // The set keeps one entry for a certificate that fills more than one role, as judged by
        // equals. HashSet order is unspecified, so the collection is not in priority order.
        Set distinctCertificates = new HashSet(3);
        distinctCertificates.add(getSigningCertificate());
        distinctCertificates.add(getNonRepudiationCertificate());
        distinctCertificates.add(getConfidentialityCertificate());

        for (Iterator i = distinctCertificates.iterator(); i.hasNext();)
        {
            CsiCertificate csiCertificate = (CsiCertificate) i.next();
            collection.addCertificate(csiCertificate);
        }
        return collection;
    }

    /**
     * Find the certificate of the requested type.
     * @return The certificate entry  of the desired type, or null
     * if not found.
     */
    public final CsiCertificate getCertificateByType(String certificateType)
    {
        return (CsiCertificate) certificatesByType.get(certificateType);
    }

    /**
     * Get the name of the subject.
     *@return the name of the subject.
     */
    public final String getSubjectName()
    {
        // Requires a non-empty set. With no certificates, getPrimaryCertificate returns null and
        // this call throws NullPointerException.
        return getPrimaryCertificate().getSubjectCommonName();
    }

    /**
     * Get the name of the issuer.
     * @return the name of the issuer.
     */
    public final String getIssuerName()
    {
        return getPrimaryCertificate().getIssuerCommonName();
    }


    /**
     * Set the Signing Certificate.
     * @param signingCertificate the Signing Certificate.
     */
    void setSigningCertificate(
            CsiCertificate signingCertificate)
    {
        certificatesByType.put(SIGNING_TYPE, signingCertificate);
        // Replacing a certificate only widens the set range. Dates from a replaced certificate
        // stay in effect.
        updateValidityRange(signingCertificate);
    }

    /**
     * Get the Signing Certificate.
     * @return Signing Certificate.
     */
    public final CsiCertificate getSigningCertificate()
    {
        return (CsiCertificate) certificatesByType.get(SIGNING_TYPE);
    }

    /**
     * Set the NonRepudiation Certificate.
     * @param nonRepudiationCertificate the NonRepudiation Certificate.
     */
    void setNonRepudiationCertificate(
            CsiCertificate nonRepudiationCertificate)
    {
        certificatesByType.put(NON_REPUDIATION_TYPE, nonRepudiationCertificate);
        updateValidityRange(nonRepudiationCertificate);
    }

    /**
     * Get the NonRepudiationCertificate.
     * @return NonRepudiation Certificate.
     */
    public final CsiCertificate getNonRepudiationCertificate()
    {
        return (CsiCertificate) certificatesByType.get(NON_REPUDIATION_TYPE);
    }
    /**
     * Set the Confidentiality Certificate.
     */
    void setConfidentialityCertificate(
            CsiCertificate confidentialityCertificate)
    {
        certificatesByType.put(CONFIDENTIALITY_TYPE, confidentialityCertificate);
        updateValidityRange(confidentialityCertificate);
    }

    /**
     * Get the Confidentiality Certificate.
     * @return Confidentiality Certificate.
     */
    public final CsiCertificate getConfidentialityCertificate()
    {
        return (CsiCertificate) certificatesByType.get(CONFIDENTIALITY_TYPE);
    }

    /**
     * Return the display view of this set, creating it on first use.
     */
    public final PersonalCertGroupDisplayInfo getStoreView()
    {
        if(storeView == null)
            storeView = new PersonalCertGroupDisplayInfo(this);
        return storeView;
    }


    /**
     * Checks the current date against the earliest not-before date and the
     * latest not-after date of the certificates in the set.
     * This range may not exactly match any of the certificate dates.
     * @return True if the current Date is within the range established
     * by the certificate validity date range, False otherwise.
     * @see #isValidForType
     */
    public final boolean isWithinValidityRange()
    {
        long milliseconds = System.currentTimeMillis();
        Date now = new Date(milliseconds);
        // Both comparisons are strict, so an instant exactly on either bound counts as outside the
        // range.
        if (now.after(earliestNotBefore) && now.before(latestNotAfter))
        {
            return true;
        }

        return false;
    }

    /**
     * Return true if the certificate of the given type is present and
     * currently valid.
     * @param certificateType The type of certificate being used
     * @return True if the current Date is within the validity period of
     * that certificate, False otherwise
     */
    public final boolean isValidForType(String certificateType)
    {
        CsiCertificate certificate =
                (CsiCertificate) certificatesByType.get(certificateType);
        if (certificate == null)
        {
            return false;
        }

        try
        {
            // Only the two validity exceptions map to false. Any other exception from the check
            // reaches the caller.
            certificate.checkValidity();
        }
        catch (CertificateExpiredException e)
        {
            return false;
        }
        catch (CertificateNotYetValidException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the primary certificate of this set comes from a CSI store.
     */
    public final boolean isCsiStore()
    {
        // Like getSubjectName, this requires a non-empty set.
        return getPrimaryCertificate().getStoreType().equals(CertificateStoreType.CSI_STORE);
    }

    /**
     * Update the store earliest not before and latest not after dates
     * This is used to establish the date range that the certificate set
     * as a whole may be used with.
     */
    private void updateValidityRange (CsiCertificate certificate)
    {
        // A null certificate leaves the range unchanged.
        if (certificate==null)
        {
            return;
        }

        Date notBefore = certificate.getNotBefore();
        Date notAfter = certificate.getNotAfter();

        if (notBefore.before(earliestNotBefore))
        {
            earliestNotBefore = notBefore;
        }

        if (notAfter.after(latestNotAfter))
        {
            latestNotAfter = notAfter;
        }
    }

    /** Tests for equality first through reference and then through
     * comparing the contained certificates.
     */
    public boolean equals(Object o)
    {
        if(o == null)
            return false;
        if(o == this)
            return true;

        // Two sets are equal only if each slot holds equal certificates, with nulls matching
        // nulls, and at least one non-null pair shares a store type. For example, two empty sets
        // are unequal unless they are the same object, because no store type can match.
        if(o instanceof CertificateSet2)
        {

            // Test for one certificate store type match
            boolean isMatch = false;

            CsiCertificate [] certs1 = new CsiCertificate[3];
            certs1[0] = getSigningCertificate();
            certs1[1] = getNonRepudiationCertificate();
            certs1[2] = getConfidentialityCertificate();

            CertificateSet2 otherSet = (CertificateSet2)o;
            CsiCertificate [] certs2 = new CsiCertificate[3];
            certs2[0] = otherSet.getSigningCertificate();
            certs2[1] = otherSet.getNonRepudiationCertificate();
            certs2[2] = otherSet.getConfidentialityCertificate();

            outerLoop:
            for(int j = 0; j < certs1.length; j++)
            {
                if(certs1[j] == null)
                    continue;

                if(isMatch == true)
                    break outerLoop;

                for(int i = 0; i < certs2.length; i++)
                {
                    if(certs2[i] == null)
                        continue;
                    else if(certs1[j].getStoreType().equals(certs2[i].getStoreType()))
                    {
                        isMatch = true;
                        break outerLoop;
                    }
                }
            }



            boolean certsMatch = Arrays.equals(certs1, certs2);
            if(certsMatch && isMatch)
                return true;
        }

        return false;
    }

    /** Hash code derived from the contained certificates, consistent with equals.
     */
    public int hashCode()
    {
        // Built from the same three slots that Arrays.equals compares in equals, so equal sets
        // give equal hashes.
        return Arrays.hashCode(new Object[] {
                getSigningCertificate(),
                getNonRepudiationCertificate(),
                getConfidentialityCertificate()});
    }

}
