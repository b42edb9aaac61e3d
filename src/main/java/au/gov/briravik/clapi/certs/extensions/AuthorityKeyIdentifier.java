package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1Wrapper;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.certs.GeneralNames;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Logs;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;

/**
 * Represents the CSI authority key identifier X509 certificate extension.
 */
public final class AuthorityKeyIdentifier extends ASN1Sequence {

    /**
     * Constructs an AuthorityKeyIdentifier object from a ByteArray.
     *
     * @param raw the ByteArray.
     * @throws IllegalArgumentException if the supplied ByteArray
     *         is null.
     * @throws CertificateException if the ByteArray is malformed (i.e. does
     *         not represent an X509 authority key identifier extension).
     */
    public AuthorityKeyIdentifier(ByteArray raw) throws CertificateException {

        // A null array is rejected before the components are set up.
        if (raw == null) {
            throw new IllegalArgumentException("AuthorityKeyIdentifier(ByteArray) - The supplied ByteArray is null.");
        }

        // All three fields are optional and implicitly tagged [0], [1] and [2]. decode relies on
        // this add order.
        this.addComponent(new Optional(new ASN1Implicit(new OctetString(), 0)), "keyIdentifier");
        this.addComponent(new Optional(new ASN1Implicit(new GeneralNames(), 1)), "authorityCertIssuer");
        this.addComponent(new Optional(new ASN1Implicit(new Asn1Integer(), 2)), "authorityCertSerialNumber");

        try {
            this.decode(raw);
        } catch (IOException e) {
            throw new CertificateException("AuthorityKeyIdentifier(ByteArray) - " + e.getMessage());
        } catch (CoderException e) {
            throw new CertificateException("AuthorityKeyIdentifier(ByteArray) - " + e.getMessage());
        }
    }

    /**
     * Returns the key identifier as a ByteArray.
     */
    public ByteArray getKeyIdentifier() {
        Optional opt = (Optional) this.getComponent("keyIdentifier");
        if (opt.exists) {
            return ((OctetString) opt.getPrimitive()).getValue();
        } else {
            return null;
        }
    }

    /**
     * Returns the authority certificates issuer as a GeneralNames object.
     */
    public GeneralNames getAuthorityCertIssuer() {
        Optional opt = (Optional) this.getComponent("authorityCertIssuer");
        if (opt.exists) {
            return (GeneralNames) opt.getPrimitive();
        } else {
            return null;
        }
    }

    /**
     * Returns the authority certificates serial number as a BigInteger.
     */
    public BigInteger getAuthorityCertSerialNumber() {
        Optional opt = (Optional) this.getComponent("authorityCertSerialNumber");
        if (opt.exists) {
            return ((Asn1Integer) opt.getPrimitive()).value;
        } else {
            return null;
        }
    }

    /**
     * Overrides the toString method.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("AuthorityKeyIdentifier - \r\n");

        //Print the key identifier if present
        Optional opt = (Optional) this.getComponent("keyIdentifier");
        if (opt.exists) {
            String keyIdentifier = this.getKeyIdentifier().toHexString();
            sb.append("  keyIdentifier = " + keyIdentifier);
            sb.append("\r\n");
        }

        //Print the authority cert issuer if present
        opt = (Optional) this.getComponent("authorityCertIssuer");
        if (opt.exists) {
            // Unwraps the Optional and then the implicit tag to reach the GeneralNames object
            // itself.
            GeneralNames authorityCertIssuer = (GeneralNames) ((ASN1Wrapper) (ASN1Implicit) ((ASN1Wrapper) opt).wrapped).wrapped;
            sb.append("  authorityCertIssuer = " + authorityCertIssuer.toString());
            sb.append("\r\n");
        }

        //Print the authority cert serial number if present
        opt = (Optional) this.getComponent("authorityCertSerialNumber");
        if (opt.exists) {
            String serialNumber = opt.getPrimitive().toString();
            sb.append("  authorityCertSerialNumber = " + serialNumber);
            sb.append("\r\n");
        }

        return sb.toString();
    }


    /**
     * Compares two derived authority key identifiers to see if they are
     * equal.
     * @param derivedAuthKeyIdentifier the derived authority key identifier
     *  to compare with.
     * @returns true if they match.
     */
    public boolean compare(AuthorityKeyIdentifier derivedAuthKeyIdentifier) {

        //Compare the key identifiers if possible.
        if (this.getKeyIdentifier() != null && derivedAuthKeyIdentifier.getKeyIdentifier() != null) {
            // When both sides carry a key identifier, the result rests on it alone. The issuer and
            // serial number are then ignored. The argument must not be null.
            return this.getKeyIdentifier().equals(derivedAuthKeyIdentifier.getKeyIdentifier());
        }

        //If the key identifiers were not present, then compare
        //the authority cert issuer and authorityCertSerialNumber.
        if (this.getAuthorityCertSerialNumber() != null && derivedAuthKeyIdentifier.getAuthorityCertSerialNumber() != null) {
            if (this.getAuthorityCertIssuer()  != null && derivedAuthKeyIdentifier.getAuthorityCertIssuer() != null) {

                //Extract the DER encoded bytes of the GeneralName components from the authority key identifier.
                ByteArray rawGeneralName;
                ByteArray derivedRawGeneralName;
                try {
                    rawGeneralName = this.getAuthorityCertIssuer().getEncoded();
                    // Issuers are compared by their DER bytes, so the same name encoded
                    // differently does not match.
                    derivedRawGeneralName = derivedAuthKeyIdentifier.getAuthorityCertIssuer().getEncoded();
                } catch(Exception e) {
                    // An encoding failure is logged and treated as no match.
                    Logs.log(CsiLogCategory.CERTIFICATES,"Could not extract the DER encoded bytes from the General Name in an authority key identifier when comparing against another key identifier.", e);
                    return false;
                }

                boolean equal = this.getAuthorityCertSerialNumber().equals(derivedAuthKeyIdentifier.getAuthorityCertSerialNumber());
                equal = equal && rawGeneralName.equals(derivedRawGeneralName);
                return equal;
            }
        }

        //At this point there are no other alternatives.
        return false;
    }

}
