/*
 * Registers signature algorithm OIDs along with the digest each uses, so that a signature OID
 * string can be turned into its DigestOid. Every constructor call records its pair in one static
 * map. getDigestOid validates the string with Oid.validateOID and then reads that map. A valid but
 * unregistered OID yields null plus a configuration log entry rather than an exception.
 */
package au.gov.briravik.clapi.common;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.Logs;

import java.util.HashMap;

public class SignatureOid extends Oid {

    /**
     * This map must be declared above the constants. Static initializers run in textual order, so
     * if it were moved below them, each constant's constructor would hit a null map during class
     * initialization.
     */
    private static HashMap SigtoDigestMapping = new HashMap(50);
    //=====================================================================
    // PKCS1 signatures
    //=====================================================================
    public static final SignatureOid MD2_WITH_RSA = new SignatureOid("1.2.840.113549.1.1.2", DigestOid.MD2);
    /**
     * Several signature OIDs map to the same DigestOid. For example, MD5_WITH_RSA and
     * MD5_WITH_RSASIGNATURE both resolve to DigestOid.MD5.
     */
    public static final SignatureOid MD5_WITH_RSA = new SignatureOid("1.2.840.113549.1.1.4", DigestOid.MD5);
    public static final SignatureOid SHA1_WITH_RSA = new SignatureOid("1.2.840.113549.1.1.5", DigestOid.SHA1);
    public static final SignatureOid SHA256_WITH_RSA = new SignatureOid("1.2.840.113549.1.1.11",
            DigestOid.SHA256);
    public static final SignatureOid SHA384_WITH_RSA = new SignatureOid("1.2.840.113549.1.1.12",
            DigestOid.SHA384);
    public static final SignatureOid SHA512_WITH_RSA = new SignatureOid("1.2.840.113549.1.1.13",
            DigestOid.SHA512);
    //=====================================================================
    // ANSI X9 Signatures
    //=====================================================================
    public static final SignatureOid DSAANSI = new SignatureOid("1.2.840.10040.4.1", DigestOid.SHA1);
    public static final SignatureOid DSA_WITH_SHA1 = new SignatureOid("1.2.840.10040.4.3", DigestOid.SHA1);
    /**
     * ECDSA is registered with DigestOid.SHA1, so a lookup of "1.2.840.10045.2.1" returns SHA1.
     */
    public static final SignatureOid ECDSA = new SignatureOid("1.2.840.10045.2.1", DigestOid.SHA1);
    //=====================================================================
    // OIW Signatures
    //=====================================================================
    public static final SignatureOid RSA_SIGNATURE = new SignatureOid("1.3.14.3.2.11", DigestOid.SHA1);
    public static final SignatureOid DSA = new SignatureOid("1.3.14.3.2.12", DigestOid.SHA1);
    public static final SignatureOid SHA_WITH_RSASIGNATURE = new SignatureOid("1.3.14.3.2.15", DigestOid.SHA1);
    public static final SignatureOid DSA_COMMON = new SignatureOid("1.3.14.3.2.20", DigestOid.SHA1);
    public static final SignatureOid DSA_COMMON_WITH_SHA = new SignatureOid("1.3.14.3.2.21", DigestOid.SHA1);
    public static final SignatureOid MD2_WITH_RSASIGNATURE = new SignatureOid("1.3.14.3.2.24", DigestOid.MD2);
    public static final SignatureOid MD5_WITH_RSASIGNATURE = new SignatureOid("1.3.14.3.2.25", DigestOid.MD5);
    public static final SignatureOid SHA1_WITH_RSASIGNATURE = new SignatureOid("1.3.14.3.2.29", DigestOid.SHA1);

    public SignatureOid(String oid, DigestOid digest) {
        super(oid);
        // Registration happens on every construction, including calls from outside this class. A
        // later SignatureOid with the same string replaces the earlier digest in the map.
        addSigAlgToMDAlgMapping(oid, digest);
    }

    /**   This gets the SignatureOid's associated Digest OID.
     */
    public static DigestOid getDigestOid(String oid)
            throws UnsupportedAlgorithmException {
        // Calling this static method first initializes the class, so every constant above is
        // already registered before the lookup runs.
        if (!Oid.validateOID(oid)) {
            throw new UnsupportedAlgorithmException("Invalid signature oid " + oid);
        }

        // getDigestOid("1.2.840.113549.1.1.11") returns DigestOid.SHA256. A string that passes
        // validation but was never registered returns null, so callers must handle null.
        return getMDOidMapping(oid);
    }



    private static void addSigAlgToMDAlgMapping(String sigAlg, DigestOid digestOid) {
        // A null or empty OID, or a null digest, is skipped silently. Such a SignatureOid still
        // constructs but has no entry, so later lookups return null.
        if (sigAlg != null && sigAlg.length() != 0 && digestOid != null) {
            SigtoDigestMapping.put(sigAlg, digestOid);
        }
    }

    private static DigestOid getMDOidMapping(String sigAlg) {
        DigestOid result = null;
        if (sigAlg != null) {
            // The raw HashMap returns Object, hence the cast. Only DigestOid values are ever
            // stored through addSigAlgToMDAlgMapping.
            result = (DigestOid) SigtoDigestMapping.get(sigAlg);

            if (result == null) {
                // The miss is only logged under the CONFIGURATION category, and null is then
                // returned to the caller.
                Logs.log(CsiLogCategory.CONFIGURATION,
                        "No OID mapping exists for the OID " + sigAlg + ".");
            }

        }
        return result;
    }
}
