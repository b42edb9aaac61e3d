package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.Providers;

/**
 * RSA signature over content digested with the null digest.
 */
public class RsaWithNullSignatureSpi extends CsiSignatureSpi
{

	/**
	 * The digest passed to super and getDigestOid() must both name Oids.nullDigest.
	 */
	public RsaWithNullSignatureSpi()
	{
		super(Providers.getDigest(Oids.nullDigest));
	}

	protected DigestOid getDigestOid()
	{
		return Oids.nullDigest;
	}

}
