/*
 * Restricts OIDs to descendants of either Oids.extendedKeyUsage or Oids.id_kp. Constants cover the
 * .0 value under extendedKeyUsage and id_kp purposes 1 to 9. Oid checks well-formedness first,
 * then isValid applies the arc test.
 */
package au.gov.briravik.clapi.common;

public class ExtendedKeyUsageOid extends Oid {

    public static final ExtendedKeyUsageOid ANY_EXTENDED_KEY_USAGE =
            new ExtendedKeyUsageOid(Oids.extendedKeyUsage + ".0");
    public static final ExtendedKeyUsageOid SERVER_AUTH = new ExtendedKeyUsageOid(Oids.id_kp + ".1");
    public static final ExtendedKeyUsageOid CLIENT_AUTH = new ExtendedKeyUsageOid(Oids.id_kp + ".2");
    public static final ExtendedKeyUsageOid CODE_SIGNING = new ExtendedKeyUsageOid(Oids.id_kp + ".3");
    public static final ExtendedKeyUsageOid EMAIL_PROTECTION = new ExtendedKeyUsageOid(Oids.id_kp + ".4");
    public static final ExtendedKeyUsageOid IPSEC_END_SYSTEM = new ExtendedKeyUsageOid(Oids.id_kp + ".5");
    public static final ExtendedKeyUsageOid IPSEC_TUNNEL = new ExtendedKeyUsageOid(Oids.id_kp + ".6");
    public static final ExtendedKeyUsageOid IPSEC_USER = new ExtendedKeyUsageOid(Oids.id_kp + ".7");
    public static final ExtendedKeyUsageOid TIME_STAMPING = new ExtendedKeyUsageOid(Oids.id_kp + ".8");
    public static final ExtendedKeyUsageOid OCSP_SIGNING = new ExtendedKeyUsageOid(Oids.id_kp + ".9");


    public ExtendedKeyUsageOid(String oid) {
        super(oid);
        // Runs after Oid has accepted the string, so only well-formed but out-of-arc values reach
        // this exception.
        if (!isValid(oid)) {
            throw new InvalidOidException("ExtendedKeyUsageOid(String) - The supplied String does not represent a " +
                    "valid ExtendedKeyUsage Oid.");
        }
    }

    public static boolean isValid(String oid) {
        // The trailing dot requires at least one more arc, so the bare arc fails while the arc
        // followed by .1 passes.
        return oid.startsWith(Oids.extendedKeyUsage.getValue() + ".") || oid.startsWith(Oids.id_kp.getValue() + ".");
    }
}
