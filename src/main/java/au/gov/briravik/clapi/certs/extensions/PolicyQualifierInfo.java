/*
 * Models PolicyQualifierInfo as a qualifier OID followed by a value whose concrete type depends on
 * that OID. A static mapping ties one OID to the CPSuri class and another to the UserNotice class.
 * Each instance's "qualifier" component is bound to the sibling "policyQualifierId" and to that
 * mapping. The no-argument constructor builds an empty shell. The other constructor fills in both
 * parts from the arguments.
 */
package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.PolicyQualifierOid;

public final class PolicyQualifierInfo extends ASN1Sequence
{
    public PolicyQualifierInfo()
    {
        addComponent(new ASN1ObjectIdentifier(), "policyQualifierId");
        addComponent(new ASN1AnyDefinedBy(this, "policyQualifierId", mapping), "qualifier");
    }

    /**
     * Both arguments are required. The OID goes into the identifier component and the tagged
     * object is handed to the defined-by component along with the shared mapping.
     */
    public PolicyQualifierInfo(PolicyQualifierOid policyqualifieroid, ASN1TaggedObject taggedinterface)
    {
        if(policyqualifieroid == null)
        {
            throw new IllegalArgumentException("PolicyQualifierInfo(PolicyQualifierOid, ASN1IsATaggedInterface) - The supplied PolicyQualifierOid is null.");
        }
        if(taggedinterface == null)
        {
            throw new IllegalArgumentException("PolicyQualifierInfo(PolicyQualifierOid, ASN1IsATaggedInterface) - The supplied ASN1IsATaggedInterface is null.");
        }
        
        addComponent(new ASN1ObjectIdentifier(policyqualifieroid), "policyQualifierId");
        addComponent(new ASN1AnyDefinedBy(this, "policyQualifierId", mapping, taggedinterface), "qualifier");
    }

    public Oid getPolicyQualifierId()
    {
        return ((ASN1ObjectIdentifier) getComponent("policyQualifierId")).oid;
    }

    /**
     * Casts the decoded qualifier to Qualifier, which throws ClassCastException if the mapped
     * class does not implement that interface.
     */
    public Qualifier getQualifier()
    {
        return (Qualifier) getComponent("qualifier").getPrimitive();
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

    /**
     * Built once, during class initialisation, before any constructor can use it. Supporting
     * another qualifier type means adding another addMapping call here.
     */
    private static final ASN1AnyDefinedByMapping mapping;
    static Class cpsUriClass;
    static Class userNoticeClass;

    /**
     * Each target class is loaded by name and cached in its own static field. A class that is
     * missing at runtime surfaces as NoClassDefFoundError.
     */
    static 
    {
        (mapping = new ASN1AnyDefinedByMapping()).addMapping(Oids.cpsUri, cpsUriClass == null ? (cpsUriClass = loadClass("au.gov.briravik.clapi.certs.extensions.CPSuri")) : cpsUriClass);
        mapping.addMapping(Oids.userNotice, userNoticeClass == null ? (userNoticeClass = loadClass("au.gov.briravik.clapi.certs.extensions.UserNotice")) : userNoticeClass);
    }
}
