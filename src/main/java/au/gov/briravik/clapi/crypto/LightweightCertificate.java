/*
 * Holds a certificate's DER bytes and answers the X509Certificate methods from them without
 * keeping a decoded object per instance. The first call to a cached getter runs ensureParsed,
 * which borrows a CertificateSlot from CertificateSlotPool and copies names, validity dates, key
 * usages, ABN and CAC strings, public key and basic constraints into fields. It also stores a
 * SHA-1 digest of the TBS part. Other methods borrow a slot through acquireHolder, delegate to the
 * slot's CsiX509Certificate and hand the slot back through releaseHolder. The TBS digest is the
 * key given to the pool when acquiring and set on the slot before release.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.certs.CsiX509Certificate;
import au.gov.briravik.clapi.certs.Name;
import au.gov.briravik.clapi.certs.extensions.AbnExtension;
import au.gov.briravik.clapi.certs.extensions.ExtendedKeyUsage;
import au.gov.briravik.clapi.certs.extensions.KeyUsage;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.Providers;
import au.gov.briravik.common.utils.base64.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * Wraps a full X509Certificate to provide a lightweight version that is lazy-loading.
 *
 * Implements all methods of java.security.cert.X509Certificate.
 */
class LightweightCertificate extends X509Certificate {
	
	/**
	 * The certificate's DER bytes: every other value is derived from them, and acquireHolder
	 * decodes them into a slot.
	 */
	private final byte[] encoded;
	
	/**
	 * Set true only at the end of a successful ensureParsed; while it is false, every cached field
	 * below holds its default.
	 */
	private boolean parsed = false;
	private int version = 0;
	private Name subjectName = null;
	private Name issuerName = null;
	private String abn;
	private String cac;
	private Date notAfter = null;
	private Date notBefore = null;
	private KeyUsage keyUsage = null;
	private ExtendedKeyUsage extendedKeyUsage = null;	
	private PublicKey publicKey = null;
	/**
	 * Cached value of getBasicConstraints; 0 here is only the unparsed default, not a parsed path
	 * length.
	 */
	private int basicConstraints = 0;
	/**
	 * SHA-1 of the TBS bytes; it is null until parsed and serves as the pool key for acquiring and
	 * releasing slots.
	 */
	private byte[] tbsSha1 = null;
	
	
	
	/**
	 * Keeps the given array itself and decodes nothing, so malformed bytes only surface later,
	 * when a getter throws an IllegalStateException.
	 */
	public LightweightCertificate(byte[] encoded) {
		this.encoded = encoded;
	}
	
	
	/**
	 * Copies the encoded form out of an existing certificate; an encoding failure is logged and
	 * rethrown as an IllegalStateException with the original exception as its cause.
	 */
	public LightweightCertificate(X509Certificate c) {
		try {
			encoded = c.getEncoded();
		} catch (CertificateEncodingException e) {
			String msg = "Could not decode the certificate: \n" + encodedBase64() + '\n';
			Logs.log(CsiLogCategory.ERROR, msg, e);
			IllegalStateException ise = new IllegalStateException(msg);
			ise.initCause(e);
			throw ise;
		}
	}
	
	
	/**
	 * It is synchronized and tests parsed again, so threads that all saw parsed false in a getter
	 * still fill the fields only once.
	 */
	private synchronized void ensureParsed() {
		if( parsed == false ) {
			// On the first parse tbsSha1 is still null, so the pool is asked with a null key.
			CertificateSlot holder = acquireHolder();
			try {
				X509Certificate c = holder.certificate;
				this.version = c.getVersion();
				this.subjectName = new Name(c.getSubjectDN());
				this.issuerName = new Name(c.getIssuerDN());
				this.abn = parseAbn(c);
				this.cac = parseCac(c);
			    this.notBefore = c.getNotBefore();
			    this.notAfter = c.getNotAfter();
			    this.keyUsage = new KeyUsage(c.getKeyUsage());
			    this.extendedKeyUsage = parseExtendedKeyUsage(c);
			    this.publicKey = c.getPublicKey();
			    this.basicConstraints = c.getBasicConstraints();
				// The digest covers only the TBS part, not the signature. It is computed last, so
				// a failure above leaves tbsSha1 null.
				MessageDigest sha1Digest = Providers.getDigest(Oids.sha1);
				byte[] tbsCert = c.getTBSCertificate();
				this.tbsSha1 = sha1Digest.digest(tbsCert);
				// Reached only when every step above succeeded; after any exception parsed stays
				// false and the next getter call parses again.
				parsed = true;
			} catch( Exception e ) {
				String msg = "Could not decode the certificate: \n" + encodedBase64() + '\n';
				Logs.log(CsiLogCategory.ERROR, msg, e);
				IllegalStateException ise = new IllegalStateException(msg);
				ise.initCause(e);
				throw ise;
			} finally {
				// Runs on success and on failure, so the slot always goes back to the pool, keyed
				// by the new digest or by null if parsing failed.
				holder.key = tbsSha1;
				CertificateSlotPool.release(holder);
			}
		}
	}
	
	
	/**
	 * Like the other cached getters, the unlocked parsed test lets calls after the first skip the
	 * lock.
	 */
	public KeyUsage getKeyUsageInfo() {
		if( !parsed )
			ensureParsed();
		return keyUsage;
	}
	
	
	public ExtendedKeyUsage getExtendedKeyUsageInfo() {
		if( !parsed )
			ensureParsed();
		return this.extendedKeyUsage;
	}
	

	public Name getIssuerName() {
		if( !parsed )
			ensureParsed();
		return issuerName;
	}
	
	
	public Name getSubjectName() {
		if( !parsed )
			ensureParsed();
		return subjectName;
	}
	
	
	/**
	 * Returns null, not an empty object, when the certificate has no extended key usage extension.
	 */
	private static ExtendedKeyUsage parseExtendedKeyUsage(X509Certificate c) throws CertificateException {
		byte[] extKeyUsage = c.getExtensionValue(Oids.extendedKeyUsage.getValue());
		ExtendedKeyUsage extendedKeyUsage = null;
		if( extKeyUsage != null ) {
			ByteArray ekuBytes = new ByteArray(extKeyUsage);
			extendedKeyUsage = new ExtendedKeyUsage(ekuBytes);
		}
		return extendedKeyUsage;
	}
	

	/**
	 * Acquires a CertificateSlot from the CertificateSlotPool for the this certificate.
	 * 
	 * If CertificateSlotPool.acquire returns a slot that is in use, this method returns that
	 * slot regardless of if it is loaded with this LightweightCertificate or not.
	 */
	private CertificateSlot acquireHolder() {
		// A slot marked in use is returned as it stands, with no decoding, whatever certificate it
		// holds. Any other slot has its certificate object refilled from the encoded bytes below.
		CertificateSlot holder = CertificateSlotPool.acquire(tbsSha1);
		if( holder.inUse )
			return holder;
		try {
			CsiX509Certificate c = holder.certificate;
			// decode reads the structure and decodeFully parses the rest, so the delegating
			// methods find every field set. Both IOException and CoderException become
			// IllegalStateException.
			c.decode(new ByteArrayInputStream(encoded));
			c.decodeFully();
		} catch (IOException e) {
			String msg = "Could not decode the certificate: \n" + encodedBase64() + '\n';
			Logs.log(CsiLogCategory.ERROR, msg, e);
			IllegalStateException ise = new IllegalStateException(msg);
			ise.initCause(e);
			throw ise;
		} catch (CoderException e) {
			String msg = "Could not decode the certificate: \n" + encodedBase64() + '\n';
			Logs.log(CsiLogCategory.ERROR, msg, e);
			IllegalStateException ise = new IllegalStateException(msg);
			ise.initCause(e);
			throw ise;
		}
		return holder;
	}
	
	
	/**
	 * Returns the specified CertificateSlot to the pool.
	 */
	private void releaseHolder(CertificateSlot slot) {
		// getTbsSha1 parses first if needed, and that parse acquires and releases another slot
		// before this one goes back.
		slot.key = getTbsSha1();
		CertificateSlotPool.release(slot);
	}
	
	
	/**
	 * Builds the text for error messages; if Base64 encoding throws, the bytes are shown as hex
	 * instead.
	 */
	private String encodedBase64() {
		String s = null;
		try {
			s = Base64.encode(new ByteArray(encoded)).toString();
		} catch(IOException e) {
			s = new ByteArray(encoded).toHexString();
		}
		return s;	
	}
	
	
	public int getBasicConstraints() {
		if( !parsed )
			ensureParsed();
		return basicConstraints;
	}

	
	public int getVersion() {
		if( !parsed )
			ensureParsed();
		return this.version;
	}
	
	
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidity(new Date());
	}

	
	public byte[] getSigAlgParams() {
		// Each delegating method below follows the same order: acquire a slot, ask its decoded
		// certificate, release the slot, then return the value.
		CertificateSlot holder = acquireHolder();
		byte[] sigAlgParams = holder.certificate.getSigAlgParams();
		releaseHolder(holder);
		return sigAlgParams;
	}

	
	public byte[] getSignature() {
		CertificateSlot holder = acquireHolder();
		byte[] signature = holder.certificate.getSignature();
		releaseHolder(holder);
		return signature;
	}


	public byte[] getTBSCertificate() throws CertificateEncodingException {
		CertificateSlot holder = acquireHolder();
		byte[] tbs = holder.certificate.getTBSCertificate();
		releaseHolder(holder);
		return tbs;
	}

	
	public boolean[] getIssuerUniqueID() {
		CertificateSlot holder = acquireHolder();
		boolean[] issuerUID = holder.certificate.getIssuerUniqueID();
		releaseHolder(holder);
		return issuerUID;
	}

	
	/**
	 * Unlike getKeyUsageInfo, this returns the raw flag array taken from the cached KeyUsage
	 * wrapper.
	 */
	public boolean[] getKeyUsage() {
		if( !parsed )
			ensureParsed();
		return keyUsage.getKeyUsage();
	}

	
	public boolean[] getSubjectUniqueID() {
		CertificateSlot holder = acquireHolder();
		boolean[] subjectUID = holder.certificate.getSubjectUniqueID();
		releaseHolder(holder);
		return subjectUID;
	}


	/**
	 * Overridden, like CsiX509Certificate's, because the default expects the
	 * JCA form of <code>getExtensionValue</code>.
	 */
	public java.util.List getExtendedKeyUsage() throws java.security.cert.CertificateParsingException {
		// The finally block returns the slot even when parsing the extension throws.
		CertificateSlot holder = acquireHolder();
		try {
			return holder.certificate.getExtendedKeyUsage();
		} finally {
			releaseHolder(holder);
		}
	}

	
	public String getSigAlgName() {
		CertificateSlot holder = acquireHolder();
		String sigAlgName = holder.certificate.getSigAlgName();
		releaseHolder(holder);
		return sigAlgName;
	}

	
	public String getSigAlgOID() {
		CertificateSlot holder = acquireHolder();
		String sigAlgOid = holder.certificate.getSigAlgOID();
		releaseHolder(holder);
		return sigAlgOid;
	}

	
	public BigInteger getSerialNumber() {
		CertificateSlot holder = acquireHolder();
		BigInteger serialNumber = holder.certificate.getSerialNumber();
		releaseHolder(holder);
		return serialNumber;
	}

	
	/**
	 * Returns the cached Name, which the return type shows is a Principal, so no slot is needed.
	 */
	public Principal getIssuerDN() {
		return getIssuerName();
	}
	
	
	public Principal getSubjectDN() {
		return getSubjectName();
	}

	
	public Date getNotAfter() {
		if( !parsed )
			ensureParsed();
		return notAfter;
	}

	
	public Date getNotBefore() {
		if( !parsed )
			ensureParsed();
		return notBefore;
	}

	
	/**
	 * Both bounds are inclusive because before and after are strict, so a date equal to notBefore
	 * or notAfter passes. For example, with notAfter at noon, a check at noon passes and one a
	 * millisecond later throws CertificateExpiredException.
	 */
	public void checkValidity(Date d) throws CertificateExpiredException, CertificateNotYetValidException {
		if( d == null )
			throw new IllegalArgumentException("LightWeightCertificate.checkValidity(Date) - The supplied Date is null.");
		if( d.before(getNotBefore()) )
			throw new CertificateNotYetValidException("Certificate is not valid yet");
		if( d.after(getNotAfter()) )
			throw new CertificateExpiredException("Certificate has expired");
	}

	
	/**
	 * Returns the stored array itself rather than a copy, so a caller that changes it also changes
	 * what later slot decodes read.
	 */
	public byte[] getEncoded() {
		return this.encoded;
	}

	
	public String toString() {
		CertificateSlot holder = acquireHolder();
		String s = holder.certificate.toString();
		releaseHolder(holder);
		return s;
	}

	
	public PublicKey getPublicKey() {
		if( !parsed )
			ensureParsed();
		return publicKey;
	}

	
	public void verify(PublicKey key) 
			throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		CertificateSlot holder = acquireHolder();
		try {
			holder.certificate.verify(key);
		} finally {
			releaseHolder(holder);
		}
	}

	
	public void verify(PublicKey key, String sigProvider) 
			throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		CertificateSlot holder = acquireHolder();
		try {
			holder.certificate.verify(key, sigProvider);
		} finally {
			releaseHolder(holder);
		}
	}


	public boolean hasUnsupportedCriticalExtension() {
		CertificateSlot holder = acquireHolder();
		boolean hasUnsupported = holder.certificate.hasUnsupportedCriticalExtension();
		releaseHolder(holder);
		return hasUnsupported;
	}


	public byte[] getExtensionValue(String oid) {
		CertificateSlot holder = acquireHolder();
		byte[] value = holder.certificate.getExtensionValue(oid);
		releaseHolder(holder);
		return value;
	}


	public Set getCriticalExtensionOIDs() {
		CertificateSlot holder = acquireHolder();
		Set set = holder.certificate.getCriticalExtensionOIDs();
		releaseHolder(holder);
		return set;
	}


	public Set getNonCriticalExtensionOIDs() {
		CertificateSlot holder = acquireHolder();
		Set set = holder.certificate.getNonCriticalExtensionOIDs();
		releaseHolder(holder);
		return set;
	}

	public String getAbn() {
		if( !parsed )
			ensureParsed();
		return abn;
	}
	
	public String getCac() {
		if( !parsed )
			ensureParsed();
		return cac;
	}
	
	
	private String parseAbn(X509Certificate c) {
		byte[] extVal;
		String abn = "";
		// The second OID is tried only when the first is absent; if neither is present the result
		// stays the empty string.
		extVal = c.getExtensionValue("1.2.36.1.333.1");
		if (extVal == null)
			extVal = c.getExtensionValue("1.2.36.824753556.10000.1");			
		if (extVal != null) {
			try {
				// A parse failure is printed to standard output and the empty string is returned,
				// so getAbn gives the same result for a missing ABN and a malformed one.
				abn = new AbnExtension(new ByteArray(extVal, false)).value;
			} catch (CertificateException e) {
				System.out.println("CertificateException in LightWeightCertificate");
				e.printStackTrace();
			}
		}
		return abn;
	}
	
	
	private String parseCac(X509Certificate c) {
		byte[] extVal;
		String cac = "";
		// An absent CAC extension and an unparsable one both leave the result as the empty string.
		extVal = c.getExtensionValue(Oids.CAC.toString());			
		try {
			if( extVal != null )
				cac = AbnExtension.getABN(new ByteArray(extVal));
		} catch (CertificateException e) {
			System.out.println("CertificateException in LightWeightCertificate");
			e.printStackTrace();
		}
		return cac;
	}


	/**
	 * Parses first if needed, so callers get the same digest that keys this certificate's slots.
	 */
	protected byte[] getTbsSha1() {
		if( !parsed )
			ensureParsed();
		return tbsSha1;
	}


	/**
	 * Digests the TBS bytes read from a decoded slot rather than the cached SHA-1, so each call
	 * decodes again unless the pool hands back a slot that is in use.
	 */
	protected byte[] md5Digest() throws CertificateEncodingException {
        MessageDigest md5Digest = Providers.getDigest(Oids.md5);
        CertificateSlot holder = acquireHolder();
        byte[] md5 = md5Digest.digest(holder.certificate.getTBSCertificate());
		releaseHolder(holder);
		return md5;
	}


	/**
	 * Works like md5Digest, except that the caller picks the digest algorithm, which
	 * Providers.getDigest resolves.
	 */
	protected byte[] tbsDigest(DigestOid algorithm) throws CertificateEncodingException {
        MessageDigest digest = Providers.getDigest(algorithm);
        CertificateSlot holder = acquireHolder();
        byte[] digestValue = digest.digest(holder.certificate.getTBSCertificate());
		releaseHolder(holder);
		return digestValue;
	}


}
