/*
 * Adapts RC2 CBC parameters, the effective key bits and the IV, to the JCA AlgorithmParameters
 * framework. Encoding goes through Rc2Parameters. Decoding is handed to the SunJCE provider's own
 * RC2 AlgorithmParameters, and its RC2ParameterSpec is kept. Every stored spec carries an IV,
 * because the spec init refuses one without and the SunJCE path is what gives the decoded spec.
 * getSpec guards all reads against use before an init.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * The effective key bits and IV of RC2 in CBC mode, ASN.1 encoded as Rc2Parameters.
 * Like Rc2Parameters, the RFC 2268 mapping between the parameter version and the
 * effective key bits is left to the JDK's own RC2 parameters.
 */
public class CsiRc2Parameters extends AlgorithmParametersSpi
{
	/**
	 * Null until initialised; when set it always has a non-null IV, which getParameterSpec and the
	 * encoding rely on.
	 */
	private RC2ParameterSpec m_spec = null;

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
	{
		if (!(paramSpec instanceof RC2ParameterSpec))
		{
			throw new InvalidParameterSpecException("CsiRc2Parameters only accepts an RC2ParameterSpec.");
		}
		// An RC2ParameterSpec may hold only effective key bits. Such a spec is refused here
		// because the IV view and the encoding both need the IV.
		if (((RC2ParameterSpec) paramSpec).getIV() == null)
		{
			throw new InvalidParameterSpecException("CsiRc2Parameters - The RC2ParameterSpec has no IV.");
		}
		m_spec = (RC2ParameterSpec) paramSpec;
	}

	protected void engineInit(byte[] params) throws IOException
	{
		try
		{
			// A missing SunJCE provider, a bad encoding and a failed spec conversion all arrive as
			// GeneralSecurityException subclasses. The catch below turns each into an IOException,
			// and m_spec is only set after all three steps succeed.
			AlgorithmParameters parameters = AlgorithmParameters.getInstance("RC2", "SunJCE");
			parameters.init(params);
			m_spec = parameters.getParameterSpec(RC2ParameterSpec.class);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("CsiRc2Parameters - The RC2 parameter encoding is invalid: " + e.getMessage(), e);
		}
	}

	protected void engineInit(byte[] params, String format) throws IOException
	{
		CsiDsaParameters.checkFormat(format);
		engineInit(params);
	}

	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
		throws InvalidParameterSpecException
	{
		// Order matters here: AlgorithmParameterSpec.class matches this first branch and gets the
		// full RC2ParameterSpec. Only a request for IvParameterSpec itself reaches the IV-only
		// view below.
		if (paramSpec.isAssignableFrom(RC2ParameterSpec.class))
		{
			return paramSpec.cast(getSpec());
		}
		if (paramSpec.isAssignableFrom(IvParameterSpec.class))
		{
			return paramSpec.cast(new IvParameterSpec(getSpec().getIV()));
		}
		throw new InvalidParameterSpecException("CsiRc2Parameters can only give an RC2ParameterSpec or an IvParameterSpec.");
	}

	protected byte[] engineGetEncoded() throws IOException
	{
		try
		{
			// The Rc2Parameters construction and encoding can fail in two ways. Both are reported
			// as the same IOException message, with the cause kept.
			return new Rc2Parameters(getSpec()).encode().getDefensiveBytes();
		}
		catch (InvalidParameterSpecException e)
		{
			throw new IOException("CsiRc2Parameters - The RC2 parameters could not be encoded: " + e.getMessage(), e);
		}
		catch (CoderException e)
		{
			throw new IOException("CsiRc2Parameters - The RC2 parameters could not be encoded: " + e.getMessage(), e);
		}
	}

	protected byte[] engineGetEncoded(String format) throws IOException
	{
		CsiDsaParameters.checkFormat(format);
		return engineGetEncoded();
	}

	protected String engineToString()
	{
		// Shows the effective key bits in decimal and the IV in hex.
		return (m_spec == null) ? "RC2 parameters: not initialised"
			: "effective key bits: " + m_spec.getEffectiveKeyBits() + ", IV: "
				+ new au.gov.briravik.common.ByteArray(m_spec.getIV()).toHexString();
	}

	private RC2ParameterSpec getSpec()
	{
		if (m_spec == null)
		{
			throw new IllegalStateException("CsiRc2Parameters - The parameters are not initialised.");
		}
		return m_spec;
	}
}
