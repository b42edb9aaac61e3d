/*
 * Holds PKCS #9 attribute OIDs as AttributeOid constants, including deeper sub-arcs, and rejects
 * at construction any string outside the PKCS #9 arc. Validation is a single prefix test, so the
 * depth below that arc is never checked.
 */
package au.gov.briravik.clapi.common;

public class Pkcs9AttributeOid extends AttributeOid {

    /**
     * The plain attributes here are single arcs directly under 1.2.840.113549.1.9. The constants
     * further down sit one or more levels deeper.
     */
    public static final Pkcs9AttributeOid EMAIL_ADDRESS = new Pkcs9AttributeOid("1.2.840.113549.1.9.1");
    public static final Pkcs9AttributeOid UNSTRUCTURED_NAME = new Pkcs9AttributeOid("1.2.840.113549.1.9.2");
    public static final Pkcs9AttributeOid CONTENT_TYPE = new Pkcs9AttributeOid("1.2.840.113549.1.9.3");
    public static final Pkcs9AttributeOid MESSAGE_DIGEST = new Pkcs9AttributeOid("1.2.840.113549.1.9.4");
    public static final Pkcs9AttributeOid SIGNING_TIME = new Pkcs9AttributeOid("1.2.840.113549.1.9.5");
    public static final Pkcs9AttributeOid COUNTER_SIGNATURE = new Pkcs9AttributeOid("1.2.840.113549.1.9.6");
    public static final Pkcs9AttributeOid CHALLENGE_PASSWORD = new Pkcs9AttributeOid("1.2.840.113549.1.9.7");
    public static final Pkcs9AttributeOid UNSTRUCTURED_ADDRESS = new Pkcs9AttributeOid("1.2.840.113549.1.9.8");
    public static final Pkcs9AttributeOid EXTENDED_CERTIFICATE_ATTRIBUTES = new Pkcs9AttributeOid("1.2.840.113549.1.9.9");
    public static final Pkcs9AttributeOid EXTENSION_REQUEST = new Pkcs9AttributeOid("1.2.840.113549.1.9.14");
    public static final Pkcs9AttributeOid SMIME_CAPABILITIES = new Pkcs9AttributeOid("1.2.840.113549.1.9.15");
    public static final Pkcs9AttributeOid FRIENDLY_NAME = new Pkcs9AttributeOid("1.2.840.113549.1.9.20");
    public static final Pkcs9AttributeOid LOCAL_KEY_ID = new Pkcs9AttributeOid("1.2.840.113549.1.9.21");

    /**
     * These certificate and CRL types are second-level arcs such as 22.1 and 23.1. They pass the
     * same prefix test as the single-arc attributes.
     */
    public static final Pkcs9AttributeOid X509_CERTIFICATE = new Pkcs9AttributeOid("1.2.840.113549.1.9.22.1");
    public static final Pkcs9AttributeOid SDSI_CERTIFICATE = new Pkcs9AttributeOid("1.2.840.113549.1.9.22.2");

    public static final Pkcs9AttributeOid X509_CRL = new Pkcs9AttributeOid("1.2.840.113549.1.9.23.1");

    /**
     * SMIME is the 16 arc itself, and the following constants lie two levels below it, for example
     * 16.3.6. They are accepted because isValid does not limit depth.
     */
    public static final Pkcs9AttributeOid SMIME = new Pkcs9AttributeOid("1.2.840.113549.1.9.16");
    public static final Pkcs9AttributeOid SMIME_ENCRYP_KEY_PREF = new Pkcs9AttributeOid("1.2.840.113549.1.9.16.2.11");
    public static final Pkcs9AttributeOid CMS_TRIPLE_DES_WRAP = new Pkcs9AttributeOid("1.2.840.113549.1.9.16.3.6");
    public static final Pkcs9AttributeOid CMS_RC2_WRAP = new Pkcs9AttributeOid("1.2.840.113549.1.9.16.3.7");


    public Pkcs9AttributeOid(String oid) {
        super(oid);
        // The check follows super(oid), so AttributeOid construction has already run when an
        // invalid string makes this throw InvalidOidException.
        if (!isValid(oid)) {
            throw new InvalidOidException("Pkcs9AttributeOid(String) - The supplied String does not represent a valid PKCS #9 Attribute Oid.");
        }
    }

//  ***************************************************************
//  **** STATIC METHODS ****************************************
//  ***************************************************************

    public static boolean isValid(String oid) {
        // "1.2.840.113549.1.9.16.3.7" and "1.2.840.113549.1.9.1" both pass. "1.2.840.113549.1.90"
        // fails for lack of the trailing dot.
        return oid.startsWith("1.2.840.113549.1.9.");
    }
}
