/*
 * Holds X.509 certificate and CRL extension OIDs as ExtensionOid constants and rejects, at
 * construction, any string outside the 2.5.29 arc. Validation is a single prefix test run after
 * the ExtensionOid constructor. Constants are written as literals, so each one satisfies that test
 * without depending on another class.
 */
package au.gov.briravik.clapi.common;

public class X509ExtensionOid extends ExtensionOid {

    public static final X509ExtensionOid SUBJECT_KEY_IDENTIFIER = new X509ExtensionOid("2.5.29.14");
    public static final X509ExtensionOid KEY_USAGE = new X509ExtensionOid("2.5.29.15");
    public static final X509ExtensionOid PRIVATE_KEY_USAGE_PERIOD = new X509ExtensionOid("2.5.29.16");
    public static final X509ExtensionOid SUBJECT_ALT_NAME = new X509ExtensionOid("2.5.29.17");
    public static final X509ExtensionOid ISSUER_ALT_NAME = new X509ExtensionOid("2.5.29.18");
    public static final X509ExtensionOid BASIC_CONSTRAINTS = new X509ExtensionOid("2.5.29.19");
    public static final X509ExtensionOid CRL_NUMBER = new X509ExtensionOid("2.5.29.20");
    public static final X509ExtensionOid CERTIFICATE_POLICIES = new X509ExtensionOid("2.5.29.32");
    public static final X509ExtensionOid POLICY_MAPPINGS = new X509ExtensionOid("2.5.29.33");
    public static final X509ExtensionOid AUTHORITY_KEY_IDENTIFIER = new X509ExtensionOid("2.5.29.35");
    public static final X509ExtensionOid EXT_KEY_USAGE = new X509ExtensionOid("2.5.29.37");
    // for extension ID's in CRLs
    public static final X509ExtensionOid CRL_REASON = new X509ExtensionOid("2.5.29.21");
    public static final X509ExtensionOid HOLD_INSTRUCTION_CODE = new X509ExtensionOid("2.5.29.23");
    public static final X509ExtensionOid INVALIDITY_DATE = new X509ExtensionOid("2.5.29.24");
    public static final X509ExtensionOid SUBJECT_DIRECTORY_ATTRIBUTES = new X509ExtensionOid("2.5.29.9");
    public static final X509ExtensionOid POLICY_CONSTRAINTS = new X509ExtensionOid("2.5.29.36");
    public static final X509ExtensionOid NAME_CONSTRAINTS = new X509ExtensionOid("2.5.29.30");
    public static final X509ExtensionOid CRL_DISTRIBUTION_POINTS = new X509ExtensionOid("2.5.29.31");
    public static final X509ExtensionOid ISSUING_DISTRIBUTION_POINT = new X509ExtensionOid("2.5.29.28");
    public static final X509ExtensionOid EXTENDED_KEY_USAGE = new X509ExtensionOid("2.5.29.37");
    public static final X509ExtensionOid INHIBIT_ANY_POLICY = new X509ExtensionOid("2.5.29.54");


    public X509ExtensionOid(String oid) {
        super(oid);
        // The check follows super(oid), so ExtensionOid construction has already run when an
        // invalid string triggers InvalidOidException.
        if (!isValid(oid)) {
            throw new InvalidOidException("X509ExtensionOid(String) - The supplied String does not represent a valid X.509 Extension Oid.");
        }
    }

//  ***************************************************************
//  **** STATIC METHODS ****************************************
//  ***************************************************************

    public static boolean isValid(String oid) {
        return oid.startsWith("2.5.29.");
    }
}
