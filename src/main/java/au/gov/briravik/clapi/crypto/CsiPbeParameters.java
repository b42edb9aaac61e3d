/*
 * Adapts the password based encryption salt and iteration count to the JCA AlgorithmParameters
 * framework, converting between a PBEParameterSpec and the ASN.1 PbeParameters encoding. Both init
 * paths end by setting m_spec. getSpec guards the spec and encoding paths against use before an
 * init, while engineToString reports the uninitialised state instead of throwing.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * The salt and iteration count of password based encryption, ASN.1 encoded as PbeParameters.
 */
public class CsiPbeParameters extends AlgorithmParametersSpi
{
	/**
	 * Null until initialised; engineInit(AlgorithmParameterSpec) keeps the caller's spec object
	 * itself.
	 */
	private PBEParameterSpec m_spec = null;

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
	{
		if (!(paramSpec instanceof PBEParameterSpec))
		{
			throw new InvalidParameterSpecException("CsiPbeParameters only accepts a PBEParameterSpec.");
		}
		m_spec = (PBEParameterSpec) paramSpec;
	}

	protected void engineInit(byte[] params) throws IOException
	{
		PbeParameters pbeParameters = new PbeParameters();
		try
		{
			pbeParameters.decode(new ByteArray(params));
		}
		catch (CoderException e)
		{
			// A decode failure aborts before m_spec is set, so an earlier value is not lost.
			throw new IOException("CsiPbeParameters - The PBE parameter encoding is invalid: " + e.getMessage(), e);
		}
		// The spec is built from the decoded salt bytes and iteration count, taken exactly as
		// decoded.
		m_spec = new PBEParameterSpec(pbeParameters.getSalt().getDefensiveBytes(), pbeParameters.getIterations());
	}

	protected void engineInit(byte[] params, String format) throws IOException
	{
		CsiDsaParameters.checkFormat(format);
		engineInit(params);
	}

	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
		throws InvalidParameterSpecException
	{
		// Matches PBEParameterSpec and its supertypes such as AlgorithmParameterSpec, returning
		// the stored spec in both cases.
		if (paramSpec.isAssignableFrom(PBEParameterSpec.class))
		{
			return paramSpec.cast(getSpec());
		}
		throw new InvalidParameterSpecException("CsiPbeParameters can only give a PBEParameterSpec.");
	}

	protected byte[] engineGetEncoded() throws IOException
	{
		try
		{
			// The encoding is rebuilt from the current spec on each call.
			return new PbeParameters(getSpec()).encode().getDefensiveBytes();
		}
		catch (CoderException e)
		{
			throw new IOException("CsiPbeParameters - The PBE parameters could not be encoded: " + e.getMessage(), e);
		}
	}

	protected byte[] engineGetEncoded(String format) throws IOException
	{
		CsiDsaParameters.checkFormat(format);
		return engineGetEncoded();
	}

	protected String engineToString()
	{
		// Salt as hex, then the count, for example "salt: 0a1b, iterations: 2048".
		return (m_spec == null) ? "PBE parameters: not initialised"
			: "salt: " + new ByteArray(m_spec.getSalt()).toHexString() + ", iterations: " + m_spec.getIterationCount();
	}

	private PBEParameterSpec getSpec()
	{
		if (m_spec == null)
		{
			throw new IllegalStateException("CsiPbeParameters - The parameters are not initialised.");
		}
		return m_spec;
	}
}
