package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.BmpString;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.IA5String;
import au.gov.briravik.clapi.asn1.Utf8String;

/**
 * encapsulates ASN1 DisplayText CHOICE as per RFC3280:
 * DisplayText ::= CHOICE { ia5String IA5String, visibleString VisibleString,
 * bmpString BMPString, utf8String UTF8String }
 * (VisibleString is not supported.)
 */
public final class DisplayText extends Choice
{
    public DisplayText()
    {
        addChoice(new IA5String());
        addChoice(new BmpString());
        addChoice(new Utf8String());
    }

    public String getDisplayText()
    {
        // Text of the chosen alternative, whichever of the three string types it is.
        return getChoice().toString();
    }

    public String toString()
    {
        return getDisplayText();
    }
}
