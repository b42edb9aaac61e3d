package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.ASN1Default;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1Boolean;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.cert.CertificateException;

/**
 * Represents the CSI basic constraints X509 certificate extension.
 */
public final class BasicConstraints extends ASN1Sequence {

    /**
     * Constructs a BasicConstraints object from a ByteArray.
     * @param raw the ByteArray.
     * @throws IllegalArgumentException if the supplied ByteArray
     *         is null.
     * @throws CertificateException if the ByteArray is malformed (i.e. does
     *         not represent an X509 basic constraints extension).
     */
    public BasicConstraints(ByteArray raw) throws CertificateException {
        if (raw == null) {
            throw new IllegalArgumentException("BasicConstraints(ByteArray) - The supplied ByteArray is null.");
        }

        // cA reads as FALSE when it is absent from the encoding.
        this.addComponent(new ASN1Default(new ASN1Boolean(), Boolean.FALSE), "cA");
        // pathLenConstraint is an untagged optional INTEGER.
        this.addComponent(new Optional(new Asn1Integer()), "pathLenConstraint");
        try {
            this.decode(raw);
        } catch (IOException e) {
            throw new CertificateException("BasicConstraints(ByteArray) - " + e.getMessage());
        } catch (CoderException e) {
            throw new CertificateException("BasicConstraints(ByteArray) - " + e.getMessage());
        }
    }

    /**
     * Determines whether or not the subject of the certificate
     * associated with this extension may act as an authority.
     * @return true if the subject of the certificate is an authority.
     */
    public boolean isCA() {
        return ((ASN1Boolean)(this.getComponent("cA").getPrimitive())).value;
    }

    /**
     * Determines the maximum number of intermediate certificates that
     * can exist below the certificate containing this extension in a
     * valid certification path.
     * @return the the maximum number of intermediate certificates that
     *         can exist below the certificate containing this extension
     * in a valid certification path, Integer.MAX_VALUE if no constraint
     * is present, or -1 if isCA returns false.
     */
    public int getPathLengthConstraint() {
        // A non-CA always gives -1, even if a pathLenConstraint is encoded.
        if (this.isCA()) {
            Optional optPathLengthConstraint = (Optional)this.getComponent("pathLenConstraint");
            if (optPathLengthConstraint.exists) {
                // intValue keeps only the low 32 bits. For example, 2^32 gives 0.
                return ((Asn1Integer)optPathLengthConstraint.getPrimitive()).value.intValue();
            } else {
                // Integer.MAX_VALUE is the "no constraint" sentinel that toString checks for.
                return Integer.MAX_VALUE;
            }
        } else {
            return -1;
        }
    }

    /**
     * Overrides the toString method.
     * @return a string describing this basic constraints certificate extension.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("BasicConstraints - ");
        if (this.isCA()) {
            sb.append("Subject Type = CA");

            //Extract the path length constraint if present
            int pathLengthConstraint = this.getPathLengthConstraint();
            // An encoded constraint equal to Integer.MAX_VALUE is also printed as None.
            if (pathLengthConstraint == Integer.MAX_VALUE) {
                sb.append(", Path Length Constraint = None");
            } else {
                sb.append(", Path Length Constraint = " + pathLengthConstraint);
            }
        } else {
            sb.append("Subject Type = End Entity, Path Length Constraint = None");
        }
        return sb.toString();
    }

}
