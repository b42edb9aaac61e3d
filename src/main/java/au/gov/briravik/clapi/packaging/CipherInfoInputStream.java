package au.gov.briravik.clapi.packaging;

import au.gov.briravik.clapi.common.Oid;

import java.io.InputStream;

/**
 * An InputStream over enveloped content that can report the cipher
 * which was used to encrypt the content.
 */

public abstract class CipherInfoInputStream extends InputStream implements CancellableStream {
	
	/**
	 * Returns the content-encryption algorithm OID used to encrypt the content
	 * of the package.
	 * @return an Oid object representing the cipher algorithm OID.
	 */
	public abstract Oid getCipherOid();

}
