/*
 * Plugs MD5 into the shared CsiSignatureSpi: the constructor supplies the digest engine, and
 * getDigestOid reports the matching OID.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.Providers;

/**
 * RSA signature over an MD5 digest.
 */
public class RsaWithMd5SignatureSpi extends CsiSignatureSpi
{

	public RsaWithMd5SignatureSpi()
	{
		super(Providers.getDigest(Oids.md5));
	}

	protected DigestOid getDigestOid()
	{
		return Oids.md5;
	}

}
