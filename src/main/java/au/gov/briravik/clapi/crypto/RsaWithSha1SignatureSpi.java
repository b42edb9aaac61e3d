/*
 * Pairs a SHA-1 digest obtained from Providers with the SHA-1 OID that getDigestOid reports,
 * passing the digest to CsiSignatureSpi.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.Providers;

/**
 * RSA signature over a SHA-1 digest.
 */
public class RsaWithSha1SignatureSpi extends CsiSignatureSpi
{

	public RsaWithSha1SignatureSpi()
	{
		super(Providers.getDigest(Oids.sha1));
	}

	protected DigestOid getDigestOid()
	{
		return Oids.sha1;
	}

}
