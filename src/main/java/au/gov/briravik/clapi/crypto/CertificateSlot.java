/*
 * Mutable holder that pairs a certificate object with a byte key and an in-use flag.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiX509Certificate;

class CertificateSlot
{
	public CsiX509Certificate certificate = new CsiX509Certificate();
	public byte[] key;
	public boolean inUse = false;

	public CertificateSlot(byte[] aKey)
	{
		key = aKey;
	}
}
