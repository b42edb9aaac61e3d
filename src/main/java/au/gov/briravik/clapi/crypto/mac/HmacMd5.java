package au.gov.briravik.clapi.crypto.mac;

import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.Providers;

/**
 * HMAC (RFC 2104) over the CSI MD5 digest.
 */
public class HmacMd5 extends HmacSha1
{
	public HmacMd5()
	{
		// MD5 works on 64-byte blocks, so this sets the length of the HMAC key pads.
		super(Providers.getDigest(Oids.md5), 64);
	}
}
