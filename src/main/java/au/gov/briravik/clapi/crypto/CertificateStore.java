/*
 * Acts as one shared entry point to the certificate stores, forwarding many calls to the AllTokens
 * singleton and rewrapping its TokenStoreException as CertStoreException. getToken maps each store
 * type to a token singleton, which registerStore and unregisterStore add to or remove from
 * AllTokens. Fingerprint and signature lookups scan the full set from getCertificates linearly.
 * The valid-only variants filter the usage-specific sets by their current validity dates. A
 * signer's confidentiality certificate is chosen by matching ABN, subject and issuer, then nearest
 * expiry.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.base64.Base64;
import au.gov.briravik.common.utils.Logs;

import java.io.File;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public final class CertificateStore
{

	/**
	 * Private, so instances come only from getInstance.
	 */
	private CertificateStore()
	{

	}

	/**
	 * The filter is stored on the shared AllTokens instance, so it affects everyone using that
	 * instance.
	 */
	public void setCertificateFilter(CertificateFilter filter)
	{
		AllTokens.getInstance().filter = filter;
	}

	/**
	 * Deletes through the CSI token manager whichever store the certificate came from. The info
	 * log is written only after the delete returns without an exception.
	 */
	public void deleteCertificateAndPrivateKey(CsiCertificate cert)
	throws TokenStoreException
	{
		CertificateTokenManager.getInstance().deleteCertificate(cert);
		Logs.log(CsiLogCategory.INFO, (new StringBuffer("Deleted the certificate belonging to ")).append(cert.getSubjectDN().toString()).append(" via the method CertificateStore.deleteCertificateAndPrivateKey()").toString());
	}

	public CertificateCollection getCertificateChain(CsiCertificate cert)
	{
		return AllTokens.getInstance().getCertificateChain(cert);
	}

	/**
	 * A null type is ignored. A failure to obtain or add the token is logged, not thrown, and an
	 * unrecognised type reaches addToken as null from getToken.
	 */
	public void registerStore(CertificateStoreType type)
	{
		AbstractTokenStore storeToken = null;
		if (type != null)
		{
			AllTokens mgr = AllTokens.getInstance();
			try
			{
				storeToken = getToken(type);
				mgr.addToken(storeToken);
			}
			catch (TokenStoreException e)
			{
				Logs.log(CsiLogCategory.ERROR, (new StringBuffer("Could not register the token of type ")).append(type.toString()).toString(), e);
			}
		}
	}

	/**
	 * Failures are logged rather than thrown to the caller.
	 */
	public void unregisterStore(CertificateStoreType type)
	{
		AbstractTokenStore storeToken = null;
		AllTokens mgr = AllTokens.getInstance();
		try
		{
			storeToken = getToken(type);
			mgr.removeToken(storeToken);
		}
		catch (TokenStoreException e)
		{
			Logs.log(CsiLogCategory.ERROR, (new StringBuffer("Could not unregister the token of type ")).append(type.toString()).toString(), e);
		}
	}

	public void secureStore()
	{
		AllTokens.getInstance().logout();
	}

	/**
	 * Discards the AllTokens instance before reloading, so the cache is rebuilt on a fresh
	 * instance rather than the old one.
	 */
	public void refreshStore()
	throws CertStoreException
	{
		try
		{
			AllTokens.resetInstance();
			AllTokens.getInstance().refreshCache();
		}
		catch (TokenStoreException e)
		{
			throw new CertStoreException("An unexpected TokenException occured while attempting to refresh the certificate stores.", e);
		}
	}

	/**
	 * Maps the four known store types to their token singletons; any other value, including null,
	 * yields null.
	 */
	private AbstractTokenStore getToken(CertificateStoreType type)
	throws TokenStoreException
	{
		AbstractTokenStore storeToken = null;
		if (type == CertificateStoreType.CSI_STORE)
			storeToken = CertificateTokenManager.getInstance();
		else
		if (type == CertificateStoreType.CAPI_STORE)
			storeToken = CapiToken.getInstance();
		else
		if (type == CertificateStoreType.PKCS11_STORE)
			storeToken = Pkcs11Token.getInstance();
		else
		if (type == CertificateStoreType.PKCS12_STORE)
			storeToken = Pkcs12Token.getInstance();
		return storeToken;
	}

	public void setServerSidePasswordListener(ServerSidePasswordListener listener)
	{
		PasswordProvider.setPasswordListener(listener);
	}

	public boolean hasServerSidePasswordListener()
	{
		return PasswordProvider.hasPasswordListener();
	}

	/**
	 * Passes value straight to AllTokens.setLoaded.
	 */
	public void setIgnoreBrokenAbnDscSets(boolean value)
	{
		AllTokens.getInstance().setLoaded(value);
	}

	/**
	 * Lazily creates the single instance on the first call and returns that instance afterwards.
	 */
	public static CertificateStore getInstance()
	{
		if (m_certificateStore == null)
		{
			m_certificateStore = new CertificateStore();
		}
		return m_certificateStore;
	}

	public boolean containsCertificate(CsiCertificate cert)
	throws CertStoreException
	{
		try
		{
			return AllTokens.getInstance().hasCertificate(cert);
		}
		catch (TokenStoreException e)
		{
			throw new CertStoreException("An unexpected TokenException occured while attempting to check the certificate stores for the given certificate.", e);
		}
	}

	public AbnDscSet getAbnDscCertificateSet(CsiCertificate cert)
	throws CertStoreException
	{
		AbnDscSet abnDscSet = null;
		try
		{
			abnDscSet = AllTokens.getInstance().getCertificateDscSet(cert);
		}
		catch (TokenStoreException e)
		{
			throw new CertStoreException("An unexpected TokenException occured while attempting to get the ABN-DSC certificate set from the stores.", e);
		}
		return abnDscSet;
	}

	public AbnDscSet getAbnDscCertificateSet(String abn)
	throws CertStoreException
	{
		AbnDscSet abnDscSet = null;
		try
		{
			abnDscSet = AllTokens.getInstance().getAbnDscSet(abn);
		}
		catch (TokenStoreException e)
		{
			throw new CertStoreException("An unexpected TokenException occured while attempting to get the ABN-DSC certificate set from the stores.", e);
		}
		return abnDscSet;
	}

	public CertificateCollection getAllAuthenticationCertificates()
	throws CertStoreException
	{
		try
		{
			return AllTokens.getInstance().getAuthenticationCertificates();
		}
		catch (TokenStoreException e)
		{
			throw new CertStoreException("An unexpected TokenException occured while attempting to get all authentication certificates from the stores.", e);
		}
	}

	/**
	 * Narrows the authentication set to certificates within their validity dates now; the
	 * non-repudiation and confidentiality variants below work the same way.
	 */
	public CertificateCollection getAllValidAuthenticationCertificates()
	throws CertStoreException
	{
		CertificateCollection authCerts = getAllAuthenticationCertificates();
		return getValidCerts(authCerts);
	}

	public CertificateCollection getAllNonRepudiationCertificates()
	throws CertStoreException
	{
		try
		{
			return AllTokens.getInstance().getNonRepudiationCertificates();
		}
		catch (TokenStoreException e)
		{
			throw new CertStoreException("An unexpected TokenException occured while attempting to get all non-repudiation certificates from the stores.", e);
		}
	}

	public CertificateCollection getAllValidNonRepudiationCertificates()
	throws CertStoreException
	{
		CertificateCollection nonRepCerts = getAllNonRepudiationCertificates();
		return getValidCerts(nonRepCerts);
	}

	public CertificateCollection getAllConfidentialityCertificates()
	throws CertStoreException
	{
		try
		{
			return AllTokens.getInstance().getEncryptionCertificates();
		}
		catch (TokenStoreException e)
		{
			throw new CertStoreException("An unexpected TokenException occured while attempting to get all confidentiality certificates from the stores.", e);
		}
	}

	public CertificateCollection getAllValidConfidentialityCertificates()
	throws CertStoreException
	{
		CertificateCollection confCerts = getAllConfidentialityCertificates();
		return getValidCerts(confCerts);
	}

	public CertificateCollection getCertificates()
	throws CertStoreException
	{
		try
		{
			return AllTokens.getInstance().getCertificates();
		}
		catch (TokenStoreException te)
		{
			throw new CertStoreException("An unexpected TokenException occured while attempting to get all certificates from the stores.", te);
		}
	}

	/**
	 * Unlike getCertificates(), this overload declares no checked exception; the four flags go
	 * straight to AllTokens to choose which usage classes are included.
	 */
	public CertificateCollection getCertificates(boolean authentication, boolean nonRepudiation, boolean encryption, boolean other)
	{
		return AllTokens.getInstance().getCertificatesFromTokens(authentication, nonRepudiation, encryption, other);
	}

	/**
	 * Returns the first certificate from getCertificates whose digest under oid equals fingerprint
	 * byte for byte, or null. A certificate whose fingerprint cannot be computed is logged and
	 * skipped.
	 */
	public CsiCertificate getCertificate(byte fingerprint[], DigestOid oid)
	throws CertStoreException
	{
		byte fingerprintPlugin[] = null;
		CsiCertificate cert = null;
		CertificateCollection certs = getCertificates();
		for (Iterator iter = certs.iterator(); iter.hasNext();)
		{
			cert = (CsiCertificate)iter.next();
			try
			{
				fingerprintPlugin = cert.getFingerprint(oid);

				if (Arrays.equals(fingerprint, fingerprintPlugin))
					return cert;
			}
			catch (CertificateEncodingException e)
			{
				Logs.log(CsiLogCategory.ERROR, "Could not create the fingerprint of a certificate.", e);
			}
		}
		return null;
	}

	/**
	 * Works like the two-argument lookup, but the match must also have store type type, which must
	 * be non-null because equals is called on it.
	 */
	public CsiCertificate getCertificate(byte fingerprint[], DigestOid oid, CertificateStoreType type)
	throws CertStoreException
	{
		byte fingerprintPlugin[] = null;
		CsiCertificate cert = null;
		CertificateStoreType certType = null;
		CertificateCollection certs = getCertificates();
		for (Iterator iter = certs.iterator(); iter.hasNext();)
		{
			cert = (CsiCertificate)iter.next();
			try
			{
				fingerprintPlugin = cert.getFingerprint(oid);
				certType = cert.getStoreType();

				if (Arrays.equals(fingerprint, fingerprintPlugin) && type.equals(certType))
					return cert;
			}
			catch (CertificateEncodingException e)
			{
				Logs.log(CsiLogCategory.ERROR, "Could not create the fingerprint of a certificate.", e);
			}
		}
		return null;
	}

	/**
	 * A signing certificate that can itself encrypt is returned unchanged; otherwise a sibling is
	 * sought among the confidentiality certificates.
	 */
	public CsiCertificate getMatchingConfidentialityCertificate(CsiCertificate signingCert)
	throws CertStoreException
	{
		if (signingCert.canDoEncryption())
		{
			return signingCert;
		} else
		{
			CertificateCollection confCerts = getAllConfidentialityCertificates();
			return findMySibling(signingCert, confCerts);
		}
	}

	/**
	 * Narrows the candidates to the same ABN first. When the ABN is null, filterOnAbn returns the
	 * passed collection itself, and the removal in the other overload then acts on it.
	 */
	private CsiCertificate findMySibling(CsiCertificate cert, CertificateCollection allCerts)
	{
		CertificateCollection collAbnCerts = allCerts.filterOnAbn(cert.getAbn());
		if (collAbnCerts.isEmpty())
			return null;
		else
			return findMySibling(cert, collAbnCerts.getInternalCollection());
	}

	/**
	 * Considers only certificates with the same subject and issuer DN as cert. The chosen one is
	 * removed from allCerts before it is returned, and null comes back for an empty collection or
	 * no match.
	 */
	private CsiCertificate findMySibling(CsiCertificate cert, Collection allCerts)
	{
		if (allCerts.size() == 0)
			return null;
		Principal myId = cert.getSubjectDN();
		Principal myIssuerId = cert.getIssuerDN();
		CsiCertificate returnCert = null;
		for (Iterator it = allCerts.iterator(); it.hasNext();)
		{
			CsiCertificate nextCert = (CsiCertificate)it.next();
			if (myId.equals(nextCert.getSubjectDN()) && myIssuerId.equals(nextCert.getIssuerDN()))
				if (returnCert == null)
				{
					returnCert = nextCert;
				} else
				{
					// Prefer the certificate whose expiry is closest to the given one
					long initial = cert.getNotAfter().getTime();
					long currentDiff = Math.abs(returnCert.getNotAfter().getTime() - initial);
					long potentialDiff = Math.abs(nextCert.getNotAfter().getTime() - initial);
					// Ties go to the later candidate. Example: cert expires on day 100 and
					// candidates on days 90 and 110 both differ by 10, so the day-110 one replaces
					// the day-90 one. A day-105 candidate, differing by 5, would then win.
					if (currentDiff >= potentialDiff)
						returnCert = nextCert;
				}
		}

		if (returnCert != null)
			allCerts.remove(returnCert);
		return returnCert;
	}

	/**
	 * Only wraps the certificate in a new CsiPrivateKey; no store is consulted here.
	 */
	public CsiPrivateKey getPrivateKey(CsiCertificate cert)
	{
		return new CsiPrivateKey(cert);
	}

    public CsiCertificate getCertificate(String subjectdn, String issuerdn){
        throw new UnsupportedOperationException("CertificateStore.getCertificate() is not yet implemented.");
    }
    
	/**
	 * The fingerprint string is Base64-decoded, then matched as raw bytes.
	 */
	public CsiCertificate getCertificate(String fingerprint, DigestOid oid)
	throws CertStoreException
	{
		byte binaryFingerprint[] = null;
		binaryFingerprint = Base64.decode(fingerprint).getBytes();
		return getCertificate(binaryFingerprint, oid);
	}

	/**
	 * Base64-decodes the fingerprint and also requires the given store type.
	 */
	public CsiCertificate getCertificate(String fingerprint, DigestOid oid, CertificateStoreType state)
	throws CertStoreException
	{
		byte binaryFingerprint[] = null;
		binaryFingerprint = Base64.decode(fingerprint).getBytes();
		return getCertificate(binaryFingerprint, oid, state);
	}

	/**
	 * For the CSI store the Base64 string goes to the token manager undecoded. Other types decode
	 * it and compare it with each certificate's signature bytes, also requiring the same store
	 * type. A TokenStoreException inside the try yields null, while CertStoreException from
	 * getCertificates propagates.
	 */
	public CsiCertificate getCertificateForSignature(String signature, CertificateStoreType storeType)
	throws CertStoreException
	{
		byte signatureAsBytes[] = null;
		CertificateTokenManager certTokenManager = null;
		try
		{
			if (storeType == CertificateStoreType.CSI_STORE)
			{
				certTokenManager = (CertificateTokenManager)getToken(CertificateStoreType.CSI_STORE);
				return certTokenManager.getCertificateBySignature(signature);
			}
			signatureAsBytes = Base64.decode(signature).getBytes();
			CsiCertificate cert = null;
			CertificateCollection certs = getCertificates();
			Iterator iter = certs.iterator();
			do
			{
				if (!iter.hasNext())
					break;
				cert = (CsiCertificate)iter.next();
				byte fingerprintToCompare[] = cert.getSignature();
				CertificateStoreType certType = cert.getStoreType();
				if (Arrays.equals(signatureAsBytes, fingerprintToCompare) && storeType.equals(certType))
					return cert;
			} while (true);
		}
		catch (TokenStoreException e)
		{
			return null;
		}
		return null;
	}

	/**
	 * Keeps certificates whose checkValidity passes at the current time and drops expired or
	 * not-yet-valid ones silently. Entries go through addCertificate, so same-store duplicates
	 * collapse.
	 */
	private CertificateCollection getValidCerts(CertificateCollection certs)
	{
		CertificateCollection validCerts = new CertificateCollection();
		for (Iterator iterator = certs.iterator(); iterator.hasNext();)
		{
			CsiCertificate nextCert = (CsiCertificate)iterator.next();
			try
			{
				nextCert.checkValidity();
				validCerts.addCertificate(nextCert);
			}
			catch (CertificateExpiredException certificateexpiredexception) { }
			catch (CertificateNotYetValidException certificatenotyetvalidexception) { }
		}

		return validCerts;
	}

	/**
	 * Loads the PKCS#12 token from the directory; getPkcs12Directory then reads the directory
	 * field back from that same token.
	 */
	public void setPkcs12Directory(File directory)
	throws TokenStoreException
	{
		Pkcs12Token.getInstance().load(directory);
	}

	public File getPkcs12Directory()
	throws TokenStoreException
	{
		return Pkcs12Token.getInstance().directory;
	}

	private static CertificateStore m_certificateStore = null;

}
