/*
 * Adds no check beyond Oid's well-formedness test, so any well-formed OID string can become an
 * ExtensionOid; the constants give five fixed values to compare with by equality.
 */
package au.gov.briravik.clapi.common;

public class ExtensionOid extends Oid {

    public static final ExtensionOid ABN = new ExtensionOid("1.2.36.824753556.10000.1");
    public static final ExtensionOid CAC = new ExtensionOid("1.2.36.824753556.10000.2");
    public static final ExtensionOid CARN = new ExtensionOid("1.2.36.824753556.10000.3");
    public static final ExtensionOid ATO_PRIMARY_CERTIFICATE_HOLDER = new ExtensionOid("1.2.36.824753556.1.0.200.1");
    public static final ExtensionOid ATO_SECONDARY_CERTIFICATE_HOLDER = new ExtensionOid("1.2.36.824753556.1.0.200.2");

    public ExtensionOid(String oid) {
        super(oid);
    }

}
