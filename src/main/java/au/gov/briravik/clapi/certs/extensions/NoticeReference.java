/*
 * Models the NoticeReference structure as an ordered sequence of two named components:
 * organization text and a SEQUENCE OF integers. Every accessor fetches a component by the name
 * used in the constructor and casts it, so those names and types must stay in step with the
 * constructor. Notice numbers are read out as BigInteger values or as lowercase hexadecimal
 * strings.
 */
package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ConstructedOf;
import au.gov.briravik.clapi.asn1.SequenceOf;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * encapsulates ASN1 NoticeReference as per RFC3280
 */
public final class NoticeReference extends ASN1Sequence
{
    public NoticeReference()
    {
        addComponent(new DisplayText(), "organization");
        // The element class for the integer list is cached in a static field the first time any
        // instance is built, and reused after that.
        addComponent(new SequenceOf(asn1IntegerClass == null ? (asn1IntegerClass = Asn1Integer.class) : asn1IntegerClass), "noticeNumbers");
    }

    public DisplayText getDisplayText()
    {
        return (DisplayText) getComponent("organization");
    }

    public String getOrganization()
    {
        return ((DisplayText) getComponent("organization")).getDisplayText();
    }

    public int getNumberOfNoticeNumbers()
    {
        return ((SequenceOf)getComponent("noticeNumbers")).countComponents();
    }

    /**
     * Valid indexes run from 0 to one less than the count. For example, with two numbers, index 2
     * throws.
     */
    public BigInteger getNoticeNumber(int index)
    {
        if ((index < 0) || (index >= getNumberOfNoticeNumbers()))
            throw new IndexOutOfBoundsException("NoticeReference.getNoticeNumber(int) - The supplied int < 0 or >= getNumberOfNoticeNumbers().");
        return ((Asn1Integer)((SequenceOf)getComponent("noticeNumbers")).getComponent2(index)).value;
    }

    /**
     * Each number is rendered in base 16, so 255 becomes "ff". An empty list gives a zero-length
     * array.
     */
    public String[] getNoticeNumbers()
    {
        ConstructedOf sequenceOf = (SequenceOf)getComponent("noticeNumbers");
        List list = new ArrayList();
        Iterator iterator = sequenceOf.iterator();
        while (iterator.hasNext())
            list.add(((Asn1Integer)iterator.next()).value.toString(16));
        String as[] = new String[list.size()];
        list.toArray(as);
        return as;
    }

    /**
     * Joins the hex forms with ", " and puts no separator after the last one. For example, 1 and
     * 10 give "1, a". An empty list gives "".
     */
    public String getNoticeNumbersAsString()
    {
        Iterator iterator = ((SequenceOf)getComponent("noticeNumbers")).iterator();
        StringBuffer stringbuffer = new StringBuffer();
        while (iterator.hasNext())
        {
            Asn1Integer asn1integer = (Asn1Integer)iterator.next();
            stringbuffer.append(asn1integer.value.toString(16));
            if (iterator.hasNext())
                stringbuffer.append(", ");
        }
        return stringbuffer.toString();
    }

    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("organization = ");
        stringbuffer.append(getOrganization());
        stringbuffer.append(" ");
        stringbuffer.append("noticeNumbers = ");
        stringbuffer.append(getNoticeNumbersAsString());
        return stringbuffer.toString();
    }

    /**
     * Resolves a class by name and rethrows a lookup failure as NoClassDefFoundError, keeping the
     * original exception as the cause.
     */
    static Class loadClass(String s)
    {
        Class class1;
        try
        {
            class1 = Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
        return class1;
    }

    static Class asn1IntegerClass;
}
