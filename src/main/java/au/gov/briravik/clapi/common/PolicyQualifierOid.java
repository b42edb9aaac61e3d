/*
 * Holds the policy qualifier OIDs as constants and rejects any other string at construction, using
 * a prefix test that also refuses null.
 */
package au.gov.briravik.clapi.common;

public class PolicyQualifierOid extends Oid {

    /**
     * Both constants append to Oids.policyQualifier, so they construct only if that base matches
     * the prefix tested in isValid.
     */
    static public final PolicyQualifierOid CPS_URI = new PolicyQualifierOid(Oids.policyQualifier + ".1");
    static public final PolicyQualifierOid USER_NOTICE = new PolicyQualifierOid(Oids.policyQualifier + ".2");


    public PolicyQualifierOid(String oid) {
        super(oid);
        if (!isValid(oid)) {
            throw new InvalidOidException("PolicyQualifierOid(String) - The supplied String does not represent a valid PolicyQualifier Oid.");
        }
    }

//  ***************************************************************
//  **** STATIC METHODS ****************************************
//  ***************************************************************


    public static boolean isValid(String oid) {
        // Unlike the sibling classes, null is reported here as IllegalArgumentException instead of
        // surfacing as a NullPointerException from startsWith.
        if (oid == null) {
            throw new IllegalArgumentException("PolicyQualifierOid.isValid(String) - The supplied String is null.");
        }
        // "1.3.6.1.5.5.7.2.1" passes, and "1.3.6.1.5.5.7.20" fails.
        return oid.startsWith("1.3.6.1.5.5.7.2.");
    }
}
