/*
 * Holds the DSA domain parameters p, q and g for the JCA AlgorithmParameters framework, converting
 * between a DSAParameterSpec and the ASN.1 DsaParameters encoding. Either engineInit form sets
 * m_spec. Every spec and encoding request goes through getSpec, so asking before an init throws
 * IllegalStateException. checkFormat is package visible and is reused by the IV, PBE and RC2
 * parameter classes, so they all accept the same format names.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The DSA domain parameters p, q and g, ASN.1 encoded as DsaParameters.
 */
public class CsiDsaParameters extends AlgorithmParametersSpi
{
	/**
	 * Null until an engineInit call succeeds; the spec passed to
	 * engineInit(AlgorithmParameterSpec) is stored as given.
	 */
	private DSAParameterSpec m_spec = null;

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
	{
		if (!(paramSpec instanceof DSAParameterSpec))
		{
			throw new InvalidParameterSpecException("CsiDsaParameters only accepts a DSAParameterSpec.");
		}
		m_spec = (DSAParameterSpec) paramSpec;
	}

	protected void engineInit(byte[] params) throws IOException
	{
		DsaParameters dsaParameters = new DsaParameters();
		try
		{
			dsaParameters.decode(new ByteArray(params));
		}
		catch (CoderException e)
		{
			// The exception is thrown before the assignment below, so a failed decode leaves any
			// earlier m_spec in place.
			throw new IOException("CsiDsaParameters - The DSA parameter encoding is invalid: " + e.getMessage(), e);
		}
		m_spec = new DSAParameterSpec(dsaParameters.getP(), dsaParameters.getQ(), dsaParameters.getG());
	}

	protected void engineInit(byte[] params, String format) throws IOException
	{
		checkFormat(format);
		engineInit(params);
	}

	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
		throws InvalidParameterSpecException
	{
		// isAssignableFrom also matches supertypes, so a request for AlgorithmParameterSpec.class
		// returns this same DSAParameterSpec.
		if (paramSpec.isAssignableFrom(DSAParameterSpec.class))
		{
			return paramSpec.cast(getSpec());
		}
		throw new InvalidParameterSpecException("CsiDsaParameters can only give a DSAParameterSpec.");
	}

	protected byte[] engineGetEncoded() throws IOException
	{
		try
		{
			return new DsaParameters(getSpec()).encode().getDefensiveBytes();
		}
		catch (CoderException e)
		{
			throw new IOException("CsiDsaParameters - The DSA parameters could not be encoded: " + e.getMessage(), e);
		}
	}

	protected byte[] engineGetEncoded(String format) throws IOException
	{
		checkFormat(format);
		return engineGetEncoded();
	}

	protected String engineToString()
	{
		// Unlike getSpec, this tolerates the uninitialised state. The values print as bare hex, so
		// g = 2 prints as "2" and 255 as "ff".
		return (m_spec == null) ? "DSA parameters: not initialised"
			: "p: " + m_spec.getP().toString(16) + ", q: " + m_spec.getQ().toString(16) + ", g: " + m_spec.getG().toString(16);
	}

	private DSAParameterSpec getSpec()
	{
		if (m_spec == null)
		{
			throw new IllegalStateException("CsiDsaParameters - The parameters are not initialised.");
		}
		return m_spec;
	}

	/**
	 * The CSI parameter classes only know the ASN.1 (DER) encoding.
	 * @param format the requested format; null means the default, ASN.1.
	 * @throws IOException for any other format.
	 */
	static void checkFormat(String format) throws IOException
	{
		// Case is ignored and null means the default, so "asn.1" passes while "RAW" throws.
		if (format != null && !format.equalsIgnoreCase("ASN.1"))
		{
			throw new IOException("Only the ASN.1 encoding is supported, not " + format + ".");
		}
	}
}
