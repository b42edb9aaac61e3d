/*
 * Immutable algorithm parameter that carries a MimeType for non-repudiation operations; the
 * constructor rejects null, so getMimeType never returns null.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.MimeType;

import java.security.spec.AlgorithmParameterSpec;

public final class NonRepudiationParameterSpec implements AlgorithmParameterSpec, MimeTyped 
{
	private final MimeType m_mimeType;

	public NonRepudiationParameterSpec(MimeType mimeType) 
	{
		super();
		if (null == mimeType) {
			throw new IllegalArgumentException("mimeType cannot be null");
		}
		m_mimeType = mimeType;
	}

	/**
	 * @see au.gov.briravik.clapi.crypto.MimeTyped#getMimeType()
	 */
	public MimeType getMimeType() 
	{
		return m_mimeType;
	}
}
