package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.certs.CsiX509Certificate;
import au.gov.briravik.clapi.certs.Name;
import au.gov.briravik.clapi.certs.extensions.AuthorityKeyIdentifier;
import au.gov.briravik.clapi.certs.extensions.CertificatePolicies;
import au.gov.briravik.clapi.certs.extensions.ExtendedKeyUsage;
import au.gov.briravik.clapi.certs.extensions.KeyUsage;
import au.gov.briravik.clapi.certs.extensions.SubjectAltName;
import au.gov.briravik.clapi.certs.extensions.SubjectKeyIdentifier;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.base64.Base64;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.Providers;
import au.gov.briravik.common.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
   The CSI Certificate class provides a retargetable class for
   certificates used in the CLAPI.
 */

public class CsiCertificate
    extends X509Certificate
    implements Comparable {
  /**
   * The AbnDSC OID identifying an ABN in a certificate's extensions.
   */
  static final String ABN_OID_FOR_ABNDSC = "1.2.36.1.333.1";
  /**
   * The Australian Taxation Office, or ATO, OID identifying an ABN in a
   * certificate's extensions.
   */
  static final String ABN_OID_FOR_ATO = "1.2.36.824753556.10000.1";
  
  /** The store identifier. Defaults to "UNKNOWN" */
  private CertificateStoreType m_orginatingStoreId = null;

  /** The originating sub-token identifier. Defaults to null. */
  private String m_originatingSubTokenName = null;

  /** The certificate policies extension of this CsiCertificate. */
  private CertificatePolicies m_certificatePolicies = null;
  
  private LightweightCertificate lightCert = null;
  
  private CertificateDisplayInfo displayInfo = null;
  
  private HashMap subjectInfo = null;
  private HashMap issuerInfo  = null;
  
  /**
    Constructs a new CsiCertificate object, where
    the data is provided as an X509Certificate.
    @param cert The X509Certificate holding the certificate.
   */
  public CsiCertificate(java.security.cert.X509Certificate cert) {
		// lightCert must never be null, because every accessor delegates to it.
		if (cert == null) {
			throw new IllegalArgumentException("CsiCertificate(X509Certificate) - " + "The supplied X509Certificate is null.");
		}
    // An existing LightweightCertificate is reused as it is, not wrapped again.
    if (cert instanceof LightweightCertificate)
      lightCert = (LightweightCertificate)cert;
    else
      lightCert = new LightweightCertificate(cert);
    // Defaults to UNKNOWN_STORE. The other constructors overwrite it afterwards.
    m_orginatingStoreId = CertificateStoreType.UNKNOWN_STORE;
  }

  /**
   * Returns a new csi certificgate from a stream
   * @param in the stream containing the certificate (in der)
   * @exception CertificateEncodingException if certificate is un-decodeable
   */
  public CsiCertificate(InputStream in) throws CertificateEncodingException {
    this(new CsiX509Certificate(in));
  }

  /**
    Constructs a new CsiCertificate object, where
    the data is provided as an X509Certificate.
    @param cert The X509Certificate holding the certificate.
    @param storeId The store identifier.
  */
  CsiCertificate(X509Certificate cert, CertificateStoreType storeId) {
    this(cert);
    m_orginatingStoreId = storeId;
  }

  /**
    Constructs a new CsiCertificate object, where
    the data is provided as an X509Certificate.
    @param cert The X509Certificate holding the certificate.
    @param storeId The store identifier.
    @param subTokenIdentifier The sub-token identifier.
  */
  CsiCertificate(X509Certificate cert, CertificateStoreType storeId, String subTokenIdentifier) {
    this(cert, storeId);
    m_originatingSubTokenName = subTokenIdentifier;
  }

  /**
    Constructs a new CsiCertificate object, where
    the data is provided as an X509Certificate.
    @param cert The X509Certificate holding the certificate.
    @param setStore if true, then we will try and find the store
	*/
  public CsiCertificate(X509Certificate cert, boolean setStore) {
    this(cert);
    if (setStore) {
      CertificateStoreType store = CertificateStoreType.UNKNOWN_STORE;
      try {
        // lightCert is already set by this(cert), so this object can be passed to the token
        // lookup. A lookup failure is logged and the store stays UNKNOWN_STORE.
        store = AllTokens.getInstance().findToken(this).getStoreType();
      } catch (TokenStoreException e) {
        Logs.log(CsiLogCategory.ERROR,
                 "CsiCertificate(X509Certificate, "
                 + "boolean): TokenException.\n"
                 + "The originating error is: "
                 + e.getMessage(), e);
      }
      m_orginatingStoreId = store;
    }
  }
  
  private static Name createName(Principal x) {
    if (x instanceof Name) {
      return (Name) x;
    }
    try {
      return new Name(x.toString());
    }
    catch(CertificateException ex) {
      Logs.log(CsiLogCategory.WARNING, "Could not decode the "
               + "principal value: " + x.toString()
               + " Will assume the certificate has an empty"
               + " principal.", ex);
    }
    return new Name();
  }
  
  private static ExtendedKeyUsage createExtendedKeyUsage(
      X509Certificate certificate) {
    byte[] extValue = certificate.getExtensionValue(Oids.extendedKeyUsage.getValue());
    
    ExtendedKeyUsage extendedKeyUsage = null;
    if (extValue != null) {
      try {
        extendedKeyUsage = new ExtendedKeyUsage(new ByteArray(extValue));
      }
      catch (CertificateException e) {
        String errorMessage =
            "There was a problem decoding the extended key usage from "
            + "the certificate owned by: "
            + certificate.getSubjectDN().toString()
            + ". Will assume that there is no extended key usage set"
            + " in the certificate.";
        Logs.log(CsiLogCategory.WARNING, errorMessage, e);
      }
    }
    return extendedKeyUsage;
  }

  /**
   * Returns the certificates fingerprint as a base 64 encoded string
   * @param digestId The message digest oid (md5, sha1 or sha256)
   * @return the fingerprint as a base64 enocoded string
   */
  public String getFingerprintAsBase64(DigestOid digestId) throws CertificateEncodingException {
    String ret = "";
    
    byte[] fingerprint = getFingerprint(digestId);
    try {
      ret = new String(Base64.encode(new ByteArray(fingerprint)).getBytes());
    }
    catch (IOException e) {
      //This should never ever happen.
      ret = "";
      String errMsg = "An error occured while attempting to base64 encode"
          + " a fingerprint. This is a programming error. "
          + "The originating error is " + e.toString();
      Logs.log(CsiLogCategory.ERROR, errMsg,  e);
      // An encoding failure is logged and rethrown unchecked, so callers never receive a partial
      // fingerprint.
      throw new RuntimeException(errMsg);
    }
    return ret;
  }
  
  /**
   * Returns the certificate fingerprint. Only MD5, SHA1 and SHA256 are supported
   * @param oid The message disgest oid (must be md5, sha1 or sha256)
   * @returns The fingerprint
   * @exception UnsupportedAlgorithmException If the algorith is not supported.
   */
  public byte[] getFingerprint(Oid oid) throws CertificateEncodingException {
		if (oid == null) {
			throw new IllegalArgumentException("CsiCertificate.getFingerprint(DigestOid): DigestOid is null");
		}
    if (oid.equals(Oids.sha1)) {
      // SHA-1 is obtained through getTbsSha1, the same value that equals() compares.
      return lightCert.getTbsSha1();
    }
    if (oid.equals(Oids.sha256)) {
    	return lightCert.tbsDigest(Oids.sha256);
    }
    if (oid.equals(Oids.md5)) {
      return lightCert.md5Digest();
    }
    // Any digest other than SHA-1, SHA-256 or MD5 is logged and rejected with
    // UnsupportedAlgorithmException.
    String errMsg = "The digest algoritm " + oid.toString() +
        " is not supported by the getFingerprint() method.";
    Logs.log(CsiLogCategory.ERROR, errMsg);
    throw new UnsupportedAlgorithmException(errMsg);
  }

  /**
    Returns the store type where this certificate was originally stored.
    @return the store type where this certificate was originally stored.
  */
  public CertificateStoreType getStoreType() {
    return m_orginatingStoreId;
  }

  /**
    Sets the store type where this certificate was originally stored.
    @param storeId The certificate store type on which this certificate was stored.
  */
  public void setStoreType(CertificateStoreType storeId) {
    m_orginatingStoreId = storeId;
  }


  /**
    This method returns the sub-token identifier from where the certificate was originally
    stored.
    @return The sub-token identifier from where the certificate was originally
    stored.
  */
  String getSubTokenName() {
    return m_originatingSubTokenName;
  }


  /**
    Sets the sub-token in which this certificate is stored.
    @param subTokenIdentifier the sub-token identifier in which to stored this
    certificate.
  */
  public void setSubTokenName(String subTokenIdentifier) {
    m_originatingSubTokenName = subTokenIdentifier;
  }


  /**
    Returns the key length of the certificate.
    @return the key length of the certificate.
  */
  int getKeyLength() {
    PublicKey key = null;
    int keyLength = 0;

    key = getPublicKey();
    if (key instanceof RSAPublicKey) {
      keyLength = RsaUtils.getModulusBytes((RSAPublicKey) key);
    } else if (key instanceof DSAPublicKey) {
      DSAPublicKey dh = (DSAPublicKey) key;
      BigInteger y = dh.getY();
      // The length is given in bytes. For DSA it comes from the public value Y. Example: a
      // 1021-bit Y gives (1021 + 7) / 8 = 128.
      keyLength = (y.bitLength() + 7) / 8;// bytes, not bits
    } else {
      // Only RSA and DSA keys are handled. Any other key type is logged and rejected with
      // UnsupportedAlgorithmException.
      String errMsg = "The algorithm " + key.getAlgorithm()
                      + " is not supported by the CSI certificate class."
                      + " The private key class name is "
                      + key.getClass().getName() + ".";
      Logs.log(CsiLogCategory.ERROR, errMsg);
      throw new UnsupportedAlgorithmException(errMsg);
    }
    return keyLength;
  }


  /**
    Returns a string describing the type of this certificate, suitable for
    display.
    @return the certificate type string, or null if the type is not known.
  */
  public String getCertificateTypeString() {
    String certTypeString = null;
    // The checks run in this order, so a certificate carrying both ATO policies is reported as
    // primary, and the ATO types take precedence over Identrus.
    if (isATOPrimaryCertificate()) {
      certTypeString = "ATO Primary";
    } else if (isATOSecondaryCertificate()) {
      certTypeString = "ATO Secondary";
    } else if (isIdentrusCertificate()) {
      certTypeString = "Identrus certificate";
    }
    return certTypeString;
  }


  /**
    Returns true if this CsiCertificate is an Identrus certificate,
    false otherwise.
    @return true if this CsiCertificate is an Identrus certificate,
    false otherwise.
  */
  public boolean isIdentrusCertificate() {
    return hasPolicyInformation(Oids.identrus);
  }


  /**
    Returns true if this CsiCertificate is an ATO primary certificate,
    false otherwise.
    @return true if this CsiCertificate is an ATO primary certificatre,
    false otherwise.
  */
  private boolean isATOPrimaryCertificate() {
    return hasPolicyInformation(Oids.ATOPrimaryCertificateHolder);
  }


  /**
    Returns true if this CsiCertificate is an ATO secondary certificate,
    false otherwise.
    @return true if this CsiCertificate is an ATO secondary certificate,
    false otherwise.
  */
  private boolean isATOSecondaryCertificate() {
    return hasPolicyInformation(Oids.ATOSecondaryCertificateHolder);
  }

  public boolean canDoAuthenticationSigning() {
  	KeyUsage ks = lightCert.getKeyUsageInfo();
  	ExtendedKeyUsage eks = lightCert.getExtendedKeyUsageInfo();
  	// Both the key usage and any extended key usage must allow the operation. An absent extended
  	// key usage adds no restriction.
  	return ks.hasUsage(0) &&
  	        ((eks == null) || eks.canDoAuthenticationSigning());
  }
  
  public boolean canDoNonRepudiationSigning() {
  	KeyUsage ks = lightCert.getKeyUsageInfo();
  	ExtendedKeyUsage eks = lightCert.getExtendedKeyUsageInfo();
  	return ks.hasUsage(1) &&
			((eks == null) || eks.canDoNonRepudiationSigning());
  }
  
  /**
   * A DSA key is refused before key usage is consulted, whatever bits the certificate sets.
   */
  public boolean canDoEncryption() {
  	// dsa keys don't do encryption
  	if (lightCert.getPublicKey() instanceof java.security.interfaces.DSAPublicKey)
  	  return false;
  	
  	KeyUsage ks = lightCert.getKeyUsageInfo();
  	ExtendedKeyUsage eks = lightCert.getExtendedKeyUsageInfo();
  	return ks.hasUsage(2) &&
  			((eks == null) || eks.canDoEncryption());
  }

  public String getAbn() {
  	return lightCert.getAbn();
  }
  
  public String getCan() {
  	return lightCert.getCac();
  }
  
  public CertificateDisplayInfo getCertificateDisplayInfo() {
  	// Built on first use and reused for later calls on the same instance.
  	if (displayInfo == null)
  	  displayInfo = new CertificateDisplayInfo(this);
  	return displayInfo;
  }
  
  public void checkValidity() throws CertificateExpiredException,
      CertificateNotYetValidException {
    lightCert.checkValidity();
  }
  
  public void checkValidity(Date date) throws CertificateExpiredException,
      CertificateNotYetValidException {
    lightCert.checkValidity(date);
  }
  
  public int getVersion() {
  	return lightCert.getVersion();
  }

  public BigInteger getSerialNumber() {
  	return lightCert.getSerialNumber();
  }

  public java.security.Principal getIssuerDN() {
  	return lightCert.getIssuerDN();
  }
  
  public java.security.Principal getSubjectDN() {
  	return lightCert.getSubjectDN();
  }
  
  public Date getNotBefore() {
  	return lightCert.getNotBefore();
  }
  
  public Date getNotAfter() {
  	return lightCert.getNotAfter();
  }
  
  public byte[] getTBSCertificate()
      throws CertificateEncodingException {
  	return lightCert.getTBSCertificate();
  }
  
  public byte[] getSignature() {
  	return lightCert.getSignature();
  }
  
  public String getSigAlgName() {
  	return lightCert.getSigAlgName();
  }
  
  public String getSigAlgOID() {
  	return lightCert.getSigAlgOID();
  }
  
  public byte[] getSigAlgParams() {
  	return lightCert.getSigAlgParams();
  }
  
  public boolean[] getIssuerUniqueID() {
  	return lightCert.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
  	return lightCert.getSubjectUniqueID();
  }
  
  public boolean[] getKeyUsage() {
    // With no key usage extension, all nine bits are reported as true, so callers treat the key as
    // unrestricted. A new array is built on each call.
    boolean[] defaultUsage = new boolean[] {
      true, true, true, true, true, true, true, true, true
    };
    boolean[] usage = lightCert.getKeyUsage();
    return usage == null ? defaultUsage : usage;
  }
  
  public int getBasicConstraints() {
  	return lightCert.getBasicConstraints();
  }

  public java.util.List getExtendedKeyUsage()
      throws java.security.cert.CertificateParsingException {
  	return lightCert.getExtendedKeyUsage();
  }
  
  protected void removeSibling(Collection col) {
  	// Removes only entries that are this very instance, by identity. Other instances that are
  	// equal to it stay in the collection.
  	for (Iterator iter = col.iterator(); iter.hasNext(); ) {
  		Object o = iter.next();
  		if (o != null && o == this)
  		  iter.remove();
  	}
  }
  
  public boolean equals(Object obj) {
  	if (obj == null) return false;
  	if (obj == this) return true;
  	byte[] objFingerprint;
  	byte[] myFingerprint;
  	try {
  	// Equality is decided by the SHA-1 digest of the to-be-signed part, not by object identity or
  	// by the full encoding. A plain X509Certificate holding the same TBS bytes therefore compares
  	// equal. If either side cannot be encoded, the result is false rather than an exception.
  	if (obj instanceof CsiCertificate)
  	  objFingerprint = ((CsiCertificate)obj).getFingerprint(Oids.sha1);
  	else if (obj instanceof X509Certificate)
    	objFingerprint = Providers
    	.getDigest(Oids.sha1)
    	.digest(((X509Certificate)obj).getTBSCertificate());
  	else
  	  return false;
  	myFingerprint = getFingerprint(Oids.sha1);
  	}
  	catch (CertificateEncodingException e) {
  	return false;
  	}
  	return Arrays.equals(myFingerprint, objFingerprint);
  }
  
  public int hashCode() {
  	return lightCert.hashCode();
  }
  
  public byte[] getEncoded()
      throws CertificateEncodingException {
  	return lightCert.getEncoded();
  }
  
  public void verify(java.security.PublicKey key)
      throws java.security.cert.CertificateException,
      java.security.NoSuchAlgorithmException,
      java.security.InvalidKeyException,
      java.security.NoSuchProviderException,
      java.security.SignatureException {
  	lightCert.verify(key);
  }
  
  public void verify(java.security.PublicKey key, String sigProvider)
      throws java.security.cert.CertificateException,
      java.security.NoSuchAlgorithmException,
      java.security.InvalidKeyException,
      java.security.NoSuchProviderException,
      java.security.SignatureException {
  	lightCert.verify(key, sigProvider);
  }
  
  public String toString() {
  	return lightCert.toString();
  }
  
  public java.security.PublicKey getPublicKey() {
  	return lightCert.getPublicKey();
  }
  
  public boolean hasUnsupportedCriticalExtension() {
  	return lightCert.hasUnsupportedCriticalExtension();
  }
  
  public java.util.Set getCriticalExtensionOIDs() {
  	return lightCert.getCriticalExtensionOIDs();
  }
  
  public java.util.Set getNonCriticalExtensionOIDs() {
  	return lightCert.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
  	return lightCert.getExtensionValue(oid);
  }

  public SubjectKeyIdentifier getSubjectKeyIdentifier() {
  	return Utils.subjectKeyId(lightCert);
  }

  public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
  	return Utils.authorityKeyId((X509Extension)lightCert);
  }

  public String getKeyUsageString() {
  	return lightCert.getKeyUsageInfo().toDumbString();
  }

  /**
   * Subject and issuer maps are always filled together, so checking either one for null in the
   * getters is enough.
   */
  private void parseSubjectAndIssuer() {
  	// do subject info // issuer info
    subjectInfo = new HashMap();
    Name name = lightCert.getSubjectName();
    subjectInfo.put(
        Oids.commonName,
        getValueFromDistinguishedNamePair(
            name.toString(Oids.commonName)));
    subjectInfo.put(
        Oids.organizationalUnit,
        getValueFromDistinguishedNamePair(
            name.toString(Oids.organizationalUnit)));
    subjectInfo.put(
        Oids.organization,
        getValueFromDistinguishedNamePair(
            name.toString(Oids.organization)));
    subjectInfo.put(
        Oids.country,
        getValueFromDistinguishedNamePair(
            name.toString(Oids.country)));
    issuerInfo = new HashMap();
    name = lightCert.getIssuerName();
    issuerInfo.put(
        Oids.commonName,
        getValueFromDistinguishedNamePair(
            name.toString(Oids.commonName)));
    issuerInfo.put(
        Oids.organizationalUnit,
        getValueFromDistinguishedNamePair(
            name.toString(Oids.organizationalUnit)));
    issuerInfo.put(
        Oids.organization,
        getValueFromDistinguishedNamePair(
            name.toString(Oids.organization)));
    issuerInfo.put(
        Oids.country,
        getValueFromDistinguishedNamePair(
            name.toString(Oids.country)));
  }

  /**
   * Strips the "key=" prefix from each attribute and drops surrounding quotes. The key includes
   * the '=', so "CN=" never matches inside a value such as "O=CN corp". Input without '=' is
   * returned unchanged.
   */
  private String getValueFromDistinguishedNamePair(String pair) {
    String result = "";
    if (pair == "") return "";
    int nEquals = pair.indexOf('=');
    if (nEquals == -1) return pair;
    String key = pair.substring(0,nEquals + 1);
    StringBuffer s = new StringBuffer(pair);
    // Every repeat of the key is removed, and a ", " separator is kept between values. Example:
    // CN="x y",CN=z becomes x y, z. The opening quote is deleted at nPos, and the closing quote is
    // looked for two characters before the next key (just before the comma) or at the end.
    while(s.toString().indexOf(key) != -1) {
      int nPos = s.toString().indexOf(key);
      s.delete(nPos,nPos + key.length());
      // Inserting the space moves the value one place right, so nPos is advanced to keep pointing
      // at the value's first character.
      if ((nPos > 0) && (s.charAt(nPos-1) == ',')) {
        s.insert(nPos," ");
        nPos ++;
      }
      if (s.charAt(nPos) == '"') {
        s.deleteCharAt(nPos);
        int nEndValuePair = s.toString().indexOf(key);
        int nPos2;
        if (nEndValuePair == -1) nPos2 = s.length() - 1;
        else nPos2 = nEndValuePair - 2;
        if (s.charAt(nPos2) == '"')
          s.deleteCharAt(nPos2);
      }
    }
    result = s.toString();
    return result;
  }

  public String getSubjectCommonName() {
    // The names are parsed on first access and then cached for the life of the object.
    if (subjectInfo == null) parseSubjectAndIssuer();
    return (String)subjectInfo.get(Oids.commonName);
  }

  public String getSubjectOrganisationalUnit() {
    if (subjectInfo == null) parseSubjectAndIssuer();
    return (String)subjectInfo.get(Oids.organizationalUnit);
  }

  public String getSubjectOrganisation() {
    if (subjectInfo == null) parseSubjectAndIssuer();
    return (String)subjectInfo.get(Oids.organization);
  }

  public String getSubjectCountry() {
    if (subjectInfo == null) parseSubjectAndIssuer();
    return (String)subjectInfo.get(Oids.country);
  }

  public String getIssuerCommonName() {
    if (issuerInfo == null) parseSubjectAndIssuer();
    return (String)issuerInfo.get(Oids.commonName);
  }

  public String getIssuerOrganisationalUnit() {
    if (issuerInfo == null) parseSubjectAndIssuer();
    return (String)issuerInfo.get(Oids.organizationalUnit);
  }

  public String getIssuerOrganisation() {
    if (issuerInfo == null) parseSubjectAndIssuer();
    return (String)issuerInfo.get(Oids.organization);
  }

  public String getIssuerCountry() {
    if (issuerInfo == null) parseSubjectAndIssuer();
    return (String)issuerInfo.get(Oids.country);
  }
  
  /**
   * Returns the email addresses contained in the "subject alternative name"
   * extension.
   */
  public String[] getSubjectAltNameEmails() {
    byte[] extensionValue = getExtensionValue(Oids.subjectAltName.getValue());
    SubjectAltName sn = null;
    // Returns null, never an empty array, when the extension is absent, cannot be decoded, or
    // holds no e-mail names.
    if (extensionValue == null)
      return null;
    try {
      sn = new SubjectAltName(new ByteArray(extensionValue));
    }
    catch (CertificateException e) {
      Logs.log(CsiLogCategory.WARNING, "Bad SubjectAltName encoding", e);
      return null;
    }
    String[] names = sn.getRFC822Names();
    if (names == null || (names.length == 0))
      return null;
    return names;
  }
    

  public X509Certificate getX509Certificate() {
    return lightCert;
  }

  /**
   * compareTo
   *
   * @param o Object
   * @return int
   */
  public int compareTo(Object o) {
    // A null argument fails with NullPointerException on getClass(), and a non-CsiCertificate
    // fails with ClassCastException.
    if (!CsiCertificate.class.isAssignableFrom(o.getClass()))
      throw new ClassCastException("" +
                                   "CsiCertificate.compareTo(): " +
                                   "Cannot compare CsiCertificate to " +
                                   o.getClass().getName()
                                   );
    CsiCertificate csio = (CsiCertificate)o;
    // Returns 0 only when the certificates are equal and come from the same store type. An equal
    // certificate from another store falls through and is ordered by store.
    if (equals(csio) && getStoreType().equals(csio.getStoreType()))
      return 0;
    String v1 = getStoreType().toString();
    String v2 = csio.getStoreType().toString();
    // CSI_STORE compares as "AAA", so it sorts ahead of any store type whose string sorts after
    // that. Other stores are ordered by their toString.
    if (getStoreType().equals(CertificateStoreType.CSI_STORE)) v1 = "AAA";
    if (csio.getStoreType().equals(CertificateStoreType.CSI_STORE)) v2 = "AAA";
    int r = v1.compareTo(v2);
    if (r != 0) return r;
    r = getSubjectCommonName().compareTo(csio.getSubjectCommonName());
    if (r != 0) return r;
    r = getIssuerCommonName().compareTo(csio.getIssuerCommonName());
    if (r != 0) return r;
    String s1 = getAbn();
    String s2 = csio.getAbn();
    // A missing ABN is compared as "0", so certificates without an ABN group together instead of
    // throwing.
    if (s1 == null) s1 = "0";
    if (s2 == null) s2 = "0";
    r = s1.compareTo(s2);
    if (r != 0) return r;
    r = getNotAfter().compareTo(csio.getNotAfter());
    if (r != 0) return r;
    r = getKeyUsageString().compareTo(csio.getKeyUsageString());
    if (r != 0) return r;
    else return toString().compareTo(csio.toString());
  }

  public String getAbnDscIdentifier() {
    // String concatenation renders any missing value as the text "null".
    StringBuffer v = new StringBuffer("abn=" + getAbn());
    v.append(",cn=" + getSubjectCommonName());
    v.append(",ou=" + getSubjectOrganisationalUnit());
    v.append(",o=" + getSubjectOrganisation());
    v.append(",c=" + getSubjectCountry());
    v.append(",issuer cn=" + getIssuerCommonName());
    v.append(",ou=" + getIssuerOrganisationalUnit());
    v.append(",o=" + getIssuerOrganisation());
    v.append(",c=" + getIssuerCountry());
    return v.toString();

  }

  /**
   * isUserCertificate
   *
   * @return boolean
   */
  public boolean isUserCertificate() {
    // Only version 3 certificates whose basic constraints give -1 (not a CA) count as user
    // certificates.
    if (getVersion() != 3)
      return false;
    if (getBasicConstraints() != -1)
      return false;
    return true;
  }

  /**
   * isSelfSignedCertificate
   *
   * @return boolean
   */
  public boolean isSelfSignedCertificate() {
    // Compares the issuer and subject names only. The signature is not checked.
    return (getIssuerDN().equals(getSubjectDN()));
  }

  /**
   * hasMatchingPrivateKey - used to test if a private key will work with this
   * certificate.
   * @param pk the private key to test
   * @return true of the private key matches the certificate, else false
   */
  public boolean hasMatchingPrivateKey(PrivateKey pk) {
    PublicKey me = getPublicKey();
    // Algorithm names are compared case-insensitively before the key types are inspected, so
    // mismatched families return false early.
    if (!pk.getAlgorithm().equalsIgnoreCase(me.getAlgorithm()))
      return false;
    if ((pk instanceof RSAPrivateKey) && (me instanceof RSAPublicKey)) {
      RSAPrivateKey rk = (RSAPrivateKey)pk;
      RSAPublicKey pub = (RSAPublicKey)me;
      // For RSA, a matching modulus is taken as a match. The exponents are not compared.
      return pub.getModulus().equals(rk.getModulus());
    }
    else if ((pk instanceof DSAPrivateKey) && (me instanceof DSAPublicKey)) {
      DSAParams rk = ((DSAPrivateKey)pk).getParams();
      DSAParams pub = ((DSAPublicKey)me).getParams();
      // For DSA, the domain parameters must be identical, and g^x mod p must reproduce the
      // certificate's public value y.
      return pub.getG().equals(rk.getG()) &&
             pub.getP().equals(rk.getP()) &&
             pub.getQ().equals(rk.getQ()) &&
             pub.getG().modPow(((DSAPrivateKey)pk).getX(), pub.getP())
                .equals(((DSAPublicKey)me).getY());
    }
    // Key pairs that are neither RSA nor DSA are logged and reported as not matching.
    Logs.log(CsiLogCategory.WARNING, "Key type (" +
             me.getAlgorithm() + ") is not supported by the CSI.");
    return false;
  }
  
  /**
   * Determines whether the certificate has a particular subordinate policy
   * extension.
   *
   * @param subordinatePolicyOid the subordinate oid we're looking for.
   * @return true if the subordinate was found in the certificate. False
   * if it was not.
   */
  protected boolean hasPolicyInformation(Oid subordinatePolicyOid) {
    // The parsed policies are cached after the first successful decode. A missing or undecodable
    // extension is not cached, so it is fetched and parsed again on every call, and the call
    // returns false each time.
    if (m_certificatePolicies == null) {
        // Let's parse the extension so that we can store it.
        String certificatePoliciesOidValue = Oids.certificatePolicies
            .getValue();
        java.security.cert.X509Certificate cert = lightCert;
        byte[] extensionValueBytes = cert
            .getExtensionValue(certificatePoliciesOidValue);

        if (extensionValueBytes == null) {
          return false;
        }

        try {
          // Try and construct the certificate policies extension.
            m_certificatePolicies = new CertificatePolicies(
                new ByteArray(extensionValueBytes));
        }
        catch (CertificateException cpe) {
          // Return that the extension was not found.
          return false;
        }
    }

    // At this point, m_certificatePolicies will not be null. Perform the multi-level
    // search.
    boolean foundExtension =
        m_certificatePolicies.hasSubordinatePolicyInformation(subordinatePolicyOid);
    return foundExtension;
  }
}
