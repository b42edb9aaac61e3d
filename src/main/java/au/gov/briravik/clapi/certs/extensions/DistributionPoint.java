package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.certs.GeneralNames;

/**
 * encapsulates ASN1 DistributionPoint as per RFC3280:
 * DistributionPoint ::= SEQUENCE {
 *      distributionPoint       [0]     DistributionPointName OPTIONAL,
 *      reasons                 [1]     ReasonFlags OPTIONAL,
 *      cRLIssuer               [2]     GeneralNames OPTIONAL }
 */
public final class DistributionPoint extends ASN1Sequence
{
    /**
     * All three fields are optional and context-tagged 0 to 2; each getter returns null when its
     * field is absent.
     */
    public DistributionPoint()
    {
        // a CHOICE cannot be tagged implicitly
        addComponent(new Optional(new ASN1Explicit(new DistributionPointName(), 0)), "distributionPoint");
        addComponent(new Optional(new ASN1Implicit(new ReasonFlags(), 1)), "reasons");
        addComponent(new Optional(new ASN1Implicit(new GeneralNames(), 2)), "cRLIssuer");
    }

    public DistributionPointName getDistributionPointName()
    {
        Optional optional = (Optional) getComponent("distributionPoint");
        // getPrimitive() would pass through the CHOICE to its chosen name
        return optional.exists ? (DistributionPointName) ((ASN1Explicit) optional.getWrapped()).getWrapped() : null;
    }

    public ReasonFlags getReasons()
    {
        Optional optional = (Optional) getComponent("reasons");
        // The implicit tag adds no wrapper of its own to step through, so getPrimitive() reaches
        // the value directly.
        return optional.exists ? (ReasonFlags) optional.getPrimitive() : null;
    }

    public GeneralNames getCRLIssuer()
    {
        Optional optional = (Optional) getComponent("cRLIssuer");
        return optional.exists ? (GeneralNames) optional.getPrimitive() : null;
    }
}
