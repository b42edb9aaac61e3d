/*
 * Imports identities into the CertificateTokenManager singleton, skipping any not marked as
 * included, and protects each with the same password; each element must be a CertificateChain, and
 * a null password fails before any import.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.pkcs12.CertificateChain;

import java.util.Collection;
import java.util.Iterator;

public class InsertIdentity
{
	public static void insert(Collection identities, String password)
	{
	    CertificateTokenManager tokenmgr = CertificateTokenManager.getInstance();
	    char[] pw = password.toCharArray();
	
	    // Import every included identity with the supplied password.
	    Iterator it = identities.iterator();
		while(it.hasNext())
		{
			CertificateChain cc = (CertificateChain) it.next();
		    if (cc.isIncluded()) {
				tokenmgr.importIdentity(cc.privateKey, cc.getCertificates(), pw);
		    }
		}
	}
}
