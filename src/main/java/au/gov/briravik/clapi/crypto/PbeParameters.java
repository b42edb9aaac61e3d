package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.common.ByteArray;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Defines the parameters used in the PBES1 and PBES2 schemes.
 * The ASN.1 structure is defined as follows:
 * <PRE>
 * PBEParameter ::= SEQUENCE {
 *	salt OCTET STRING (SIZE(8)),
 *		iterationcount INTEGER }
 * </PRE>
 */
public class PbeParameters extends ASN1Sequence 
{
	// Constructors

	public PbeParameters() 
	{
		// getSalt and getIterations look components up by these names, so the names must stay in
		// step.
		addComponent(new OctetString(), "salt");
		addComponent(new Asn1Integer(), "iterations");
	}

	public PbeParameters(PBEParameterSpec spec) 
	{
		addComponent(new OctetString(spec.getSalt()), "salt");
		addComponent(new Asn1Integer(spec.getIterationCount()), "iterations");
	}

	// Properties

	public ByteArray getSalt() 
	{
		return ((OctetString) getComponent("salt")).getValue();
	}

	public int getIterations() 
	{
		// intValue keeps only the low 32 bits of a larger count.
		return ((Asn1Integer) getComponent("iterations")).value.intValue();
	}
}
