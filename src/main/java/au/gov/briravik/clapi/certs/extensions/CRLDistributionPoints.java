package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.SequenceOf;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.GeneralNames;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.cert.CertificateException;

/**
 * Represents an X509 CRL distribution points certificate extension.
 * A CRLDistributionPoints object is made up of one or more
 * DistributionPoint objects.
 */
public final class CRLDistributionPoints extends SequenceOf {

    /**
     * Constructs a CRLDistributionPoints object.
     * @param raw a ByteArray containing the DER encoded bytes
     *            for an ASN.1 CRLDistributionPoints object.
     * @throws IllegalArgumentException if raw is null.
     * @throws CertificateException if raw does not represent a valid
     *                              ASN.1 CRLDistributionPoints object.
     */
    public CRLDistributionPoints(ByteArray raw) throws CertificateException {
        // Java requires super first, so the element class is set before the null check runs.
        super(DistributionPoint.class);
        if (raw == null) {
            throw new IllegalArgumentException("CRLDistributionPoints(ByteArray) - The supplied ByteArray is null.");
        }
        try {
            // Each element is decoded as a DistributionPoint.
            this.decode(raw);
        } catch (IOException e) {
            throw new CertificateException("CRLDistributionPoints(ByteArray) - " + e.getMessage());
        } catch (CoderException e) {
            throw new CertificateException("CRLDistributionPoints(ByteArray) - " + e.getMessage());
        }
    }

    /**
     * Returns the number of distribution points contained in this
     * CRLDistributionPoints object.  This counts the number of
     * DistributionPoint objects composing this CRLDistributionPoints
     * object.
     * @return an int representing the number of distribution points
     *         that this CRLDistributionPoints object contains.
     */
    public int getNumberOfDistributionPoints() {
        return this.countComponents();
    }

    /**
     * Returns the distribution point located at the given index
     * inside the CRLDistributionPoints object.
     * @param index an int value between 0 and getNumberOfDistributionPoints()
     *              representing the position of the required distribution point
     *              inside the CRLDistributionPoints object.
     * @return the distribution point at the given index.
     */
    public DistributionPoint getDistributionPoint(int index) {
        // Valid indexes run from 0 to getNumberOfDistributionPoints() - 1.
        return (DistributionPoint)this.getComponent2(index);
    }

    /**
     * Overrides the Object.toString method.  This method provides a string
     * representation of this CRLDistributionPoints object.
     * @return a String representation of this CRLDistributionPoints object.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("CRLDistributionPoints (");
        int distributionPoints = this.getNumberOfDistributionPoints();
        sb.append(distributionPoints);
        sb.append(" distribution point(s))\r\n");
        // Each optional part is printed only when present, so an empty distribution point prints
        // just its header line.
        for (int i=0; i<distributionPoints; i++) {
            DistributionPoint dp = this.getDistributionPoint(i);
            sb.append("  [" + i + "] DistributionPoint -\r\n");
            DistributionPointName dpName = dp.getDistributionPointName();
            if (dpName != null) {
                sb.append("        DistributionPointName - ");
                sb.append(dpName.toString());
                sb.append("\r\n");
            }
            ReasonFlags reasons = dp.getReasons();
            if (reasons != null) {
                sb.append("        ReasonFlags - ");
                sb.append(reasons.toString());
                sb.append("\r\n");
            }
            GeneralNames crlIssuer = dp.getCRLIssuer();
            if (crlIssuer != null) {
                sb.append("        CRLIssuer - ");
                sb.append(crlIssuer.toString());
                sb.append("\r\n");
            }
        }

        return sb.toString();
    }

}
