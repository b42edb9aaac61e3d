/*
 * Wraps a block cipher IV for the JCA AlgorithmParameters framework. It converts between a raw
 * byte array and the OCTET STRING encoding of IvParameters. m_iv is filled either from an
 * IvParameterSpec or by decoding, and the spec and encoding requests rebuild their objects from
 * those bytes through getIv, which refuses to work before an init.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * The initialisation vector of a block cipher in CBC mode (3DES, AES), ASN.1 encoded as
 * the OCTET STRING of IvParameters.
 */
public class CsiIvParameters extends AlgorithmParametersSpi
{
	/**
	 * Null until initialised; getIv turns a read in that state into an IllegalStateException.
	 */
	private byte[] m_iv = null;

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
	{
		if (!(paramSpec instanceof IvParameterSpec))
		{
			throw new InvalidParameterSpecException("CsiIvParameters only accepts an IvParameterSpec.");
		}
		m_iv = ((IvParameterSpec) paramSpec).getIV();
	}

	protected void engineInit(byte[] params) throws IOException
	{
		IvParameters ivParameters = new IvParameters();
		try
		{
			ivParameters.decode(new ByteArray(params));
		}
		catch (CoderException e)
		{
			// Thrown before m_iv is assigned, so a bad encoding keeps any previously set IV.
			throw new IOException("CsiIvParameters - The IV encoding is invalid: " + e.getMessage(), e);
		}
		m_iv = ivParameters.getValue().getDefensiveBytes();
	}

	protected void engineInit(byte[] params, String format) throws IOException
	{
		// The format rule is shared with CsiDsaParameters, so null or "ASN.1" in any case is
		// accepted.
		CsiDsaParameters.checkFormat(format);
		engineInit(params);
	}

	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
		throws InvalidParameterSpecException
	{
		// A new IvParameterSpec is built on each call. A request for AlgorithmParameterSpec.class
		// also matches here.
		if (paramSpec.isAssignableFrom(IvParameterSpec.class))
		{
			return paramSpec.cast(new IvParameterSpec(getIv()));
		}
		throw new InvalidParameterSpecException("CsiIvParameters can only give an IvParameterSpec.");
	}

	protected byte[] engineGetEncoded() throws IOException
	{
		try
		{
			// The bytes are encoded afresh on each call rather than returning the bytes given to
			// engineInit.
			return new IvParameters(new IvParameterSpec(getIv())).encode().getDefensiveBytes();
		}
		catch (CoderException e)
		{
			throw new IOException("CsiIvParameters - The IV could not be encoded: " + e.getMessage(), e);
		}
	}

	protected byte[] engineGetEncoded(String format) throws IOException
	{
		CsiDsaParameters.checkFormat(format);
		return engineGetEncoded();
	}

	protected String engineToString()
	{
		// Prints the IV as hex, or a fixed text when nothing is set yet.
		return (m_iv == null) ? "IV: not initialised" : "IV: " + new ByteArray(m_iv).toHexString();
	}

	private byte[] getIv()
	{
		if (m_iv == null)
		{
			throw new IllegalStateException("CsiIvParameters - The parameters are not initialised.");
		}
		return m_iv;
	}
}
