/*
 * Models PolicyQualifiers as a SEQUENCE OF PolicyQualifierInfo elements. The element class is
 * resolved by name the first time an instance is built, then cached in a static field. Elements
 * are read by index with bounds checking.
 */
package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.SequenceOf;

public final class PolicyQualifiers extends SequenceOf
{
    public PolicyQualifiers()
    {
        super(policyQualifierInfoClass == null ? (policyQualifierInfoClass = loadClass("au.gov.briravik.clapi.certs.extensions.PolicyQualifierInfo")) : policyQualifierInfoClass);
    }

    public int getNumberOfQualifierInfos()
    {
        return countComponents();
    }

    /**
     * Valid indexes run from 0 to count minus one. Anything outside that range throws
     * IndexOutOfBoundsException.
     */
    public PolicyQualifierInfo getPolicyQualifierInfo(int i)
    {
        if(i < 0 || i >= getNumberOfQualifierInfos())
        {
            throw new IndexOutOfBoundsException("PolicyQualifiers.getPolicyQualifierInfo(int) - The supplied int < 0 or >= getNumberOfQualifierInfos().");
        }
        else
        {
            return (PolicyQualifierInfo) getComponent2(i);
        }
    }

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

    static Class policyQualifierInfoClass;
}
