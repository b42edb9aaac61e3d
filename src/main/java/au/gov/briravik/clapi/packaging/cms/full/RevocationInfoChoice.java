package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.certs.CsiX509CRL;

/**
 *
 * Implementation of the ASN.1 type RevocationInfoChoice.
 * <p/>
 * <PRE> RevocationInfoChoice ::= CHOICE {
 * CSiX509CRL,
 * CSiOtherRevocationInfoFormat }
 * </PRE>
 * <p/>
 * Where the type CSiOtherRevocationInfoFormat is defined as follows:
 * <PRE>
 * CSiOtherRevocationInfoFormat ::= SEQUENCE {
 * otherRevInfoFormat CSiOtherRevInfoFormat,
 * otherRevInfo ANY DEFINED BY otherRevInfoFormat }
 * </PRE>
 * <p/>
 * where CSiOtherRevInfoFormat is defined as follows:
 * <PRE>
 * CSiOtherRevInfoFormat ::= OBJECT IDENTIFIER
 * </PRE>
 * <p/>
 * where <b>otherRevInfo</b> contains the revocation information.
 *
 */
public class RevocationInfoChoice extends Choice {

    /**
     * Construct an instance of RevocationInfoChoice.
     */
    public RevocationInfoChoice() {
        super();

        addChoice(new CsiX509CRL());
        // The other-format alternative carries context tag 1. It is a ContentTypeMapping, whose
        // oid selects how the revocation information decodes.
        addChoice(new ASN1Implicit(new ContentTypeMapping(), 1));
    }

    /**
     * Constructs an instance of RevocationInfoChoice with the given CsiX509CRL.
     *
     */
    public RevocationInfoChoice(CsiX509CRL csiCrl) {
        super();

        if (csiCrl == null)
            throw new IllegalArgumentException("RevocationInfoChoice(CsiX509CRL) - CsiX509CRL is null.");

        addChoice(new ASN1Implicit(new ContentTypeMapping(), 1));
        // The given CRL is added after the tagged alternative, which stays the same as in the
        // decoding constructor.
        addChoice(csiCrl);
    }

    /**
     * Returns the CsiX509CRL, if it exists.
     *
     */
    public CsiX509CRL getCrl() {
        ASN1TaggedObject choice = getChoice();
        // Null when the chosen alternative is the tagged other-format entry rather than a CRL.
        if (choice instanceof CsiX509CRL)
            return (CsiX509CRL) choice;
        else
            return null;
    }
}
