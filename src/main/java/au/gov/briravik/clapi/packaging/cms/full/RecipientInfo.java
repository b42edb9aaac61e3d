package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;

import java.io.IOException;

/**
 * A wrapper for the ASN.1 CMS RecipientInfo type.
 * <br>
 * RecipientInfo is defined as follows... <p> <PRE> RecipientInfo ::= CHOICE { ktri KeyTransRecipientInfo,
 * kari [1] KeyAgreeRecipientInfo, kekri [2] KEKRecipientInfo, pwri [3] PasswordRecipientInfo, ori [4]
 * ANY DEFINED BY oriType } </PRE>
 *
 */
public final class RecipientInfo extends Choice
{

    /**
     * Construct an instance of RecipientInfo
     */
    public RecipientInfo()
    {
        super();

        // Only the key-transport alternative is untagged; the others are told apart by context
        // tags 1 to 4.
        addChoice(new KeyTransRecipientInfo());
        addChoice(new ASN1Implicit(new KeyAgreeRecipientInfo(), 1));
        addChoice(new ASN1Implicit(new KEKRecipientInfo(), 2));
        addChoice(new ASN1Implicit(new PasswordRecipientInfo(), 3));
        addChoice(new ASN1Implicit(new OidMapping2(), 4));

    }

    /**
     * Constructs an instance of RecipientInfo with the given KeyTransRecipientInfo.
     *
     */
    public RecipientInfo(KeyTransRecipientInfo recInfo)
    {
        super();

        if (recInfo == null)
            throw new IllegalArgumentException("RecipientInfo(KeyTransRecipientInfo) : " +
                                                "KeyTransRecipientInfo is null.");

        // The tagged alternatives match the decoding constructor; the given key-transport entry is
        // added after them.
        addChoice(new ASN1Implicit(new KeyAgreeRecipientInfo(), 1));
        addChoice(new ASN1Implicit(new KEKRecipientInfo(), 2));
        addChoice(new ASN1Implicit(new PasswordRecipientInfo(), 3));
        addChoice(new ASN1Implicit(new OidMapping2(), 4));

        addChoice(recInfo);
    }

    /**
     * Returns a KeyTransRecipientInfo instance which represents the recipient.
     */
    public KeyTransRecipientInfo getRecipient() throws IOException
    {
        KeyTransRecipientInfo keyTransRecipientInfo = null;

        try
        {
            // Any alternative other than key transport fails this cast and is reported as an
            // unsupported recipient type.
            return (KeyTransRecipientInfo) getChoice();
        } catch (ClassCastException cce)
        {
            throw new PackagingException("KeyTransRecipientInfo.getRecipient() : " +
                                         "The enveloped message received contains an unsupported RecipientInfo type.", cce);
        }
    }
}
