package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;

/**
 * Implements the ASN.1 type
 * <PRE>
 *	OtherPrimeInfo ::= SEQUENCE {
 *		prime			INTEGER,  -- ri
 *		exponent		INTEGER,  -- di
 *		coefficient 	INTEGER   -- ti
 *	}
 * </PRE>
 */
public class OtherPrimeInfo extends ASN1Sequence 
{
	/**
	 * These calls must follow the order of the ASN.1 definition above.
	 */
	public OtherPrimeInfo() 
	{
		addComponent(new Asn1Integer(), "prime");	// ri
		addComponent(new Asn1Integer(), "exponent");	// di
		addComponent(new Asn1Integer(), "coefficient");
	}
}
