/*
 * ASN.1 SEQUENCE holding the three DSA domain integers, registered in the order p, q, g and
 * exposed through the DSAParams interface. Every constructor registers the components under the
 * names that the getters look up. Their values are copied from raw integers, a DSAParameterSpec or
 * another DSAParams, or are default Asn1Integer instances.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

public class DsaParameters extends ASN1Sequence implements DSAParams
{
	public DsaParameters()
	{
		addComponent(new Asn1Integer(), "p");
		addComponent(new Asn1Integer(), "q");
		addComponent(new Asn1Integer(), "g");
	}

	public DsaParameters(final BigInteger p, final BigInteger q, final BigInteger g)
	{
		this.addComponent(new Asn1Integer(p), "p");
		this.addComponent(new Asn1Integer(q), "q");
		this.addComponent(new Asn1Integer(g), "g");
	}
	
	public DsaParameters(final DSAParameterSpec spec)
	{
		this.addComponent(new Asn1Integer(spec.getP()), "p");
		this.addComponent(new Asn1Integer(spec.getQ()), "q");
		this.addComponent(new Asn1Integer(spec.getG()), "g");
	}
	
	public DsaParameters(final DSAParams params)
	{
		this.addComponent(new Asn1Integer(params.getP()), "p");
		this.addComponent(new Asn1Integer(params.getQ()), "q");
		this.addComponent(new Asn1Integer(params.getG()), "g");
	}

	/**
	 * Each getter casts the named component back to Asn1Integer and returns its value field.
	 */
	public BigInteger getP()
	{
		return ((Asn1Integer) getComponent("p")).value;
	}

	public BigInteger getQ()
	{
		return ((Asn1Integer) getComponent("q")).value;
	}

	public BigInteger getG()
	{
		return ((Asn1Integer) getComponent("g")).value;
	}
}
