package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.SetOf;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.util.Iterator;

/**
 * CMS CertificateSet
 * <p/>
 * CertificateSet ::= SET OF CertificateChoices
 *
 * @see CertificateChoices
 */

public class CertificateSet extends SetOf {

    /**
     * Element class handed to SetOf, so that decoded entries are built as CertificateChoices.
     */
    private static Class certificateChoicesClass = CertificateChoices.class;

    /**
     * Empty set, to be filled by decoding or by addCertificate.
     */
    public CertificateSet() {
        super(certificateChoicesClass);
    }

    /**
     * Creates a CertificateSet using the CsiCertificates stored in the passed
     * CertificateCollection object.
     *
     * @param <code>collection</code> - The CertificateCollection from which the
     *                  CsiCertificates will be taken to added to the CertificateSet.
     * @throws IllegalArgumentException - <code>collection</code> is null or empty.
     */
    public CertificateSet(CertificateCollection collection) {

        super(certificateChoicesClass);

        if (collection == null)
            throw new IllegalArgumentException("CertificateSet(CertificateCollection) : " +
                    "CertificateCollection is null.");

        if (collection.isEmpty())
            throw new IllegalArgumentException("CertificateSet(CertificateCollection) : " +
                    "CertificateCollection is empty.");

        // Each certificate goes through addCertificate, so duplicates in the collection are stored
        // once.
        for (Iterator<CsiCertificate> i = collection.iterator(); i.hasNext();)
            addCertificate(i.next());
    }

    /**
     * Builds a new CertificateCollection on every call, wrapping each stored certificate in a new
     * CsiCertificate.
     */
    public CertificateCollection getCertificates() {
        CertificateCollection result = new CertificateCollection();

        CertificateChoices certificateChoices;
        for (Iterator it = iterator(); it.hasNext();) {
            certificateChoices = (CertificateChoices) it.next();
            result.addCertificate(new CsiCertificate(certificateChoices.getCertificate()));
        }

        return result;
    }

    /**
     * Adds the certificate unless an equal CertificateChoices is already in the set. A duplicate
     * is skipped without error, and each add scans the whole set.
     */
    public void addCertificate(CsiCertificate certificate) {
        boolean duplicate = false;
        CertificateChoices certificateChoices = new CertificateChoices();
        certificateChoices.setCertificate(certificate.getX509Certificate());

        // Check to see if the certificate is already in the collection.
        Iterator certificateChoicesIterator = iterator();
        // Stops scanning at the first match.
        while (certificateChoicesIterator.hasNext() && !duplicate) {
            CertificateChoices certificateChoiceInSet =
                    (CertificateChoices) certificateChoicesIterator.next();
            if (certificateChoiceInSet.equals(certificateChoices))
                duplicate = true;
        }

        if (!duplicate) {
            addComponent(certificateChoices);
        }
    }
}
