/*
 * Holds X.500 directory attribute OIDs as AttributeOid constants and rejects, at construction, any
 * string outside the 2.5.4 arc. Each constant is a single arc directly under 2.5.4. The only
 * validation is the prefix test in isValid, which is applied after the AttributeOid constructor
 * has run.
 */
package au.gov.briravik.clapi.common;

public class X500AttributeOid extends AttributeOid {

    /**
     * Every constant here passes isValid because each is written out literally under the 2.5.4 arc
     * rather than derived from another value.
     */
    public static final X500AttributeOid COMMON_NAME = new X500AttributeOid("2.5.4.3");
    public static final X500AttributeOid SURNAME = new X500AttributeOid("2.5.4.4");
    public static final X500AttributeOid SERIAL_NUMBER = new X500AttributeOid("2.5.4.5");
    public static final X500AttributeOid COUNTRY = new X500AttributeOid("2.5.4.6");
    public static final X500AttributeOid LOCALITY = new X500AttributeOid("2.5.4.7");
    public static final X500AttributeOid STATE_OR_PROVINCE = new X500AttributeOid("2.5.4.8");
    public static final X500AttributeOid STREET_ADDRESS = new X500AttributeOid("2.5.4.9");
    public static final X500AttributeOid ORGANIZATION = new X500AttributeOid("2.5.4.10");
    public static final X500AttributeOid ORGANIZATIONAL_UNIT = new X500AttributeOid("2.5.4.11");

    /**
     * The arc numbers in this group are not contiguous. That does not matter to validation, which
     * checks only the leading "2.5.4." text.
     */
    public static final X500AttributeOid TITLE = new X500AttributeOid("2.5.4.12");
    public static final X500AttributeOid DESCRIPTION = new X500AttributeOid("2.5.4.13");
    public static final X500AttributeOid POSTAL_ADDRESS = new X500AttributeOid("2.5.4.16");
    public static final X500AttributeOid POSTAL_CODE = new X500AttributeOid("2.5.4.17");
    public static final X500AttributeOid POST_OFFICE_BOX = new X500AttributeOid("2.5.4.18");
    public static final X500AttributeOid TELEPHONE_NUMBER = new X500AttributeOid("2.5.4.20");
    public static final X500AttributeOid TELEX_NUMBER = new X500AttributeOid("2.5.4.21");
    public static final X500AttributeOid FACSIMILE_TELEPHONE_NUMBER = new X500AttributeOid("2.5.4.23");
    public static final X500AttributeOid GIVEN_NAME = new X500AttributeOid("2.5.4.42");
    public static final X500AttributeOid INITIALS = new X500AttributeOid("2.5.4.43");
    public static final X500AttributeOid GENERATION_QUALIFIER = new X500AttributeOid("2.5.4.44");
    public static final X500AttributeOid UNIQUE_IDENTIFIER = new X500AttributeOid("2.5.4.45");
    public static final X500AttributeOid DN_QUALIFIER = new X500AttributeOid("2.5.4.46");


    public X500AttributeOid(String oid) {
        super(oid);
        // Because Java requires super(oid) first, AttributeOid has already processed the string
        // when this throws InvalidOidException for a non-2.5.4 value.
        if (!isValid(oid)) {
            throw new InvalidOidException("X500AttributeOid(String) - The supplied String does not represent a valid X.500 Attribute Oid.");
        }
    }

//  ***************************************************************
//  **** STATIC METHODS ****************************************
//  ***************************************************************

    public static boolean isValid(String oid) {
        return oid.startsWith("2.5.4.");
    }
}
