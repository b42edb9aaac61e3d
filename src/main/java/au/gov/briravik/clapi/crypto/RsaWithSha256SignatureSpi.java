/*
 * Pairs a SHA-256 digest obtained from Providers with the SHA-256 OID that getDigestOid reports,
 * passing the digest to CsiSignatureSpi.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.Providers;

/**
 * RSA signature over a SHA-256 digest.
 */
public class RsaWithSha256SignatureSpi extends CsiSignatureSpi
{

	public RsaWithSha256SignatureSpi()
	{
		super(Providers.getDigest(Oids.sha256));
	}

	protected DigestOid getDigestOid()
	{
		return Oids.sha256;
	}

}
