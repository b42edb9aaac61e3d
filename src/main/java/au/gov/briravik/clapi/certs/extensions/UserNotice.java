/*
 * Models UserNotice as two optional parts: a NoticeReference and explicit DisplayText. It serves
 * as one of the concrete Qualifier types. The getters return null for a part that was absent.
 */
package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Optional;

/**
 * encapsulates ASN1 UserNotice type as per RFC3280.
 */
public final class UserNotice extends ASN1Sequence implements Qualifier
{
    public UserNotice()
    {
        addComponent(new Optional(new NoticeReference()), "noticeRef");
        addComponent(new Optional(new DisplayText()), "explicitText");
    }

    public NoticeReference getNoticeReference()
    {
        Optional optional = (Optional)getComponent("noticeRef");
        if (optional.exists)
            return (NoticeReference)optional.getPrimitive();
        else
            return null;
    }

    /**
     * The text comes from DisplayText.toString(), not from any accessor on DisplayText.
     */
    public String getExplicitText()
    {
        Optional optional = (Optional)getComponent("explicitText");
        if (optional.exists)
            return optional.getPrimitive().toString();
        else
            return null;
    }

    /**
     * Only present parts are included, separated by one space. With neither part present the
     * result is an empty string.
     */
    public String toString()
    {
        Optional optional = (Optional)getComponent("noticeRef");
        StringBuffer stringbuffer = new StringBuffer();
        if (optional.exists)
            stringbuffer.append((new StringBuffer()).append("noticeRef = ").append(optional.getPrimitive().toString()).toString());
        optional = (Optional)getComponent("explicitText");
        if (optional.exists)
        {
            if (stringbuffer.length() != 0)
                stringbuffer.append(" ");
            stringbuffer.append((new StringBuffer()).append("explicitText = ").append(optional.getPrimitive().toString()).toString());
        }
        return stringbuffer.toString();
    }
}
