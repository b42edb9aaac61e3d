/*
 * CHOICE between GeneralNames under implicit tag 0 and a RelativeDistinguishedName under implicit
 * tag 1.
 */
package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.certs.GeneralNames;
import au.gov.briravik.clapi.certs.RelativeDistinguishedName;

/**
 * encapsulates ASN1 DistributionPointName CHOICE as per RFC3280:
 * DistributionPointName ::= CHOICE {
 *      fullName                [0]     GeneralNames,
 *      nameRelativeToCRLIssuer [1]     RelativeDistinguishedName }
 */
public final class DistributionPointName extends Choice
{
    public DistributionPointName()
    {
        addChoice(new ASN1Implicit(new GeneralNames(), 0));
        addChoice(new ASN1Implicit(new RelativeDistinguishedName(), 1));
    }

    public String toString()
    {
        // Prints the chosen alternative's underlying value through getPrimitive, not the tagged
        // wrapper around it.
        return getChoice().getPrimitive().toString();
    }
}
