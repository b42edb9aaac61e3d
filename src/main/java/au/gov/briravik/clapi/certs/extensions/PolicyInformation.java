/*
 * Models PolicyInformation as a required policy OID followed by an optional PolicyQualifiers list.
 * Callers can read the OID, test it against a given OID (exact match or subordinate), or collect
 * the qualifier values whose qualifier id matches a given OID. Filtering walks each
 * PolicyQualifierInfo and returns its decoded qualifier. When the optional list is absent, lookups
 * give an empty list, not null.
 */
package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * encapsulates ASN1 PolicyInformation as per RFC3280.
 */
public final class PolicyInformation extends ASN1Sequence
{

    public PolicyInformation()
    {
        addComponent(new ASN1ObjectIdentifier(), "policyIdentifier");
        addComponent(new Optional(new PolicyQualifiers()), "policyQualifiers");
    }

    public Oid getPolicyIdentifier()
    {
        return ((ASN1ObjectIdentifier) getComponent("policyIdentifier")).oid;
    }

    /**
     * Returns null when the optional qualifiers were not present, so callers must check before
     * iterating.
     */
    public PolicyQualifiers getPolicyQualifiers()
    {
        Optional optional = (Optional) getComponent("policyQualifiers");
        if(!optional.exists)
        {
            return null;
        }
        else
        {
            return (PolicyQualifiers) optional.getPrimitive();
        }
    }

    /**
     * Builds a new list on each call, holding every matching qualifier in encounter order. A null
     * OID is rejected with an exception, not treated as matching nothing.
     */
    public List getQualifiers(Oid oid)
    {
        if(oid == null)
        {
            throw new IllegalArgumentException("PolicyInformation.getQualifiers(Oid) - The supplied Oid is null.");
        }
        else
        {
            List list = new LinkedList();
            PolicyQualifiers policyqualifiers = getPolicyQualifiers();
            // the qualifiers are optional; without them there is nothing to match
            if(policyqualifiers == null)
            {
                return list;
            }
            Iterator iterator = policyqualifiers.iterator();
            while(iterator.hasNext())
            {
                PolicyQualifierInfo policyqualifierinfo = (PolicyQualifierInfo) iterator.next();
                if(policyqualifierinfo.getPolicyQualifierId().equals(oid))
                {
                    list.add(policyqualifierinfo.getQualifier());
                }
            }

            return list;
        }
    }

    /**
     * Shortcuts that filter on the two qualifier OIDs that PolicyQualifierInfo maps to concrete
     * classes.
     */
    public List getCPSuriQualifiers()
    {
        return getQualifiers(Oids.cpsUri);
    }

    public List getUserNoticeQualifiers()
    {
        return getQualifiers(Oids.userNotice);
    }

    /**
     * Compares the policy OID for equality only. Use hasSubordinatePolicyIdentifier to test
     * against the given OID through Oid.isASubOrdinateOf.
     */
    public boolean hasPolicyIdentifier(Oid oid)
    {
        if(oid == null)
        {
            throw new IllegalArgumentException("PolicyInformation.hasPolicyIdentifier(Oid) - The supplied Oid is null.");
        }
        else
        {
            return ((ASN1ObjectIdentifier) getComponent("policyIdentifier")).oid.equals(oid);
        }
    }

    public boolean hasSubordinatePolicyIdentifier(Oid oid)
    {
        if(oid == null)
        {
            throw new IllegalArgumentException("PolicyInformation.hasSubordinatePolicyIdentifier(Oid) - The supplied Oid is null.");
        }
        else
        {
            return ((ASN1ObjectIdentifier) getComponent("policyIdentifier")).oid.isASubOrdinateOf(oid);
        }
    }
}
