/*
 * Binds the shared signature engine to SHA-1: the constructor supplies a SHA-1 digest from
 * Providers, and getDigestOid reports the matching SHA-1 identifier.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.Providers;

public class DsaWithSha1SignatureSpi extends CsiSignatureSpi 
{
	public DsaWithSha1SignatureSpi() { 
		super(Providers.getDigest(Oids.sha1));
	}
	
	protected DigestOid getDigestOid() { 
		return Oids.sha1; 
	}
}
