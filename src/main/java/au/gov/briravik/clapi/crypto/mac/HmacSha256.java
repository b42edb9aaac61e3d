package au.gov.briravik.clapi.crypto.mac;

import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.Providers;

/**
 * HMAC (RFC 2104) over the CSI SHA-256 digest.
 */
public class HmacSha256 extends HmacSha1
{
	public HmacSha256()
	{
		// SHA-256 also works on 64-byte blocks, so the pad length is the same as for SHA-1.
		super(Providers.getDigest(Oids.sha256), 64);
	}
}
