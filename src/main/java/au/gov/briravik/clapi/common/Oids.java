/*
 * Holds a registry of object identifiers as shared static constants, plus three static lookup
 * tables that link them to names. A few constants are built here from dotted strings with new Oid.
 * Most alias constants of typed Oid subclasses such as SignatureOid or DigestOid, so callers can
 * reach them all through one class. The static block at the end fills the tables: addJCAMapping
 * records an Oid's algorithm name and addAttribute its short attribute name, and both also feed
 * the reverse table that getOIDMapping reads by lowercased name. Every add method silently ignores
 * null or empty input, and a later add under an existing key replaces the earlier value, so the
 * order of registrations decides which Oid a shared name resolves to.
 */
package au.gov.briravik.clapi.common;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.Logs;

import java.util.HashMap;

/**
 * Common class for (manipulating) OBJECT IDENTIFIERS
 */
public class Oids {
  /**
   * Built directly from a dotted string, like the other new Oid constants here; the static block
   * never registers it, so no name lookup reaches it.
   */
  public static final Oid emptyOID = new Oid("0.0");                        // 0.0

  /**
   * Like pkcs and pkcs1 below, this arc constant is never passed to an add method here, so
   * getJCAMapping returns null for it and logs a configuration message.
   */
  public static final Oid rsaDSI = new Oid("1.2.840.113549");              // 1.2.840.113549
  public static final Oid pkcs = new Oid("1.2.840.113549.1");               // 1.2.840.113549.1
  public static final Oid pkcs1 = new Oid("1.2.840.113549.1.1");          //1.2.840.113549.1.1
  /**
   * Aliases the typed constant, so this field and PublicKeyEncryptionOid.RSAENCRYPTION are one
   * object; the static block registers it after rsa, under the same name.
   */
  public static final PublicKeyEncryptionOid rsaEncryption = PublicKeyEncryptionOid.RSAENCRYPTION;              //   rsaEncryption                    1.2.840.113549.1.1.1
  public static final SignatureOid md2WithRSAEncryption = SignatureOid.MD2_WITH_RSA;           // md2WithRSAEncryption             1.2.840.113549.1.1.2
  public static final SignatureOid md5WithRSAEncryption = SignatureOid.MD5_WITH_RSA;           // md5WithRSAEncryption             1.2.840.113549.1.1.4
  /**
   * sha1WithRSASignature further down aliases this same SHA1_WITH_RSA constant, so both fields
   * hold one object and share one jcaMapping entry.
   */
  public static final SignatureOid sha1WithRSAEncryption = SignatureOid.SHA1_WITH_RSA;          // sha1WithRSAEncryption            1.2.840.113549.1.1.5

  /**
   * Registered under the JCA name RSA//OAEP, whose reverse key after lowercasing is rsa//oaep.
   */
  public static final PublicKeyEncryptionOid rsaEncryptionOAEP = PublicKeyEncryptionOid.RSAENCRYPTION_OAEP;              // id-RSAES-OAEP
  public static final SignatureOid sha256WithRSAEncryption = SignatureOid.SHA256_WITH_RSA;          // sha256WithRSAEncryption          1.2.840.113549.1.1.11
  /**
   * Unlike sha256WithRSAEncryption, this constant and sha512WithRSAEncryption get no JCA name in
   * the static block, so getJCAMapping returns null for them and logs.
   */
  public static final SignatureOid sha384WithRSAEncryption = SignatureOid.SHA384_WITH_RSA;          // sha384WithRSAEncryption          1.2.840.113549.1.1.12
  public static final SignatureOid sha512WithRSAEncryption = SignatureOid.SHA512_WITH_RSA;          // sha512WithRSAEncryption          1.2.840.113549.1.1.13

  public static final Oid pkcs2 = new Oid("1.2.840.113549.2");              // 1.2.840.113549.2

  public static final DigestOid md2 = DigestOid.MD2;                               // md2                              1.2.840.113549.2.2
  public static final DigestOid md5 = DigestOid.MD5;                               // md5                              1.2.840.113549.2.5

  public static final Oid pkcs3 = new Oid("1.2.840.113549.1.3");              // pkcs3
  public static final Oid dhKeyAgreementPKCS3 = new Oid("1.2.840.113549.1.3.1");           // dhKeyAgreement                   1.2.840.113549.1.3.1

  public static final Oid rsaEncryptionAlgortihms = new Oid("1.2.840.113549.3");          // rsaEncryptionAlgortihms          1.2.840.113549.3

  public static final SymmetricCipherOid rc2CBC = SymmetricCipherOid.RC2CBC;                           // rc2CBC                           1.2.840.113549.3.2
  public static final SymmetricCipherOid rc4 = SymmetricCipherOid.RC4;                              // rc4                              1.2.840.113549.3.4
  /**
   * rc5CBC is the one cipher constant in this group that the static block does not register, so
   * getJCAMapping(rc5CBC) returns null and logs.
   */
  public static final SymmetricCipherOid rc5CBC = SymmetricCipherOid.RC5CBC;                          // rc5CBC                           1.2.840.113549.3.9
  /**
   * Registered after des3CBC under the same name DESede/CBC, so the reverse key desede/cbc
   * resolves here and not to des3CBC.
   */
  public static final SymmetricCipherOid tripleDesCBC = SymmetricCipherOid.TRIPLEDESCBC;            // tripleDesCBC                     1.2.840.113549.3.5

  public static final Oid x500DirectoryServices = new Oid("2.5");                         // 2.5
  public static final Oid x500AttributeType = new Oid("2.5.4");                       // 2.5.4
  /**
   * Registered with short name cn, and getOIDMapping lowercases its input, so both cn and CN find
   * this constant.
   */
  public static final X500AttributeOid commonName = X500AttributeOid.COMMON_NAME ; // commonName 2.5.4.3
  public static final X500AttributeOid surname = X500AttributeOid.SURNAME;                         // surname 2.5.4.4
  public static final X500AttributeOid serialNumber = X500AttributeOid.SERIAL_NUMBER;                   // serialNumber 2.5.4.5
  public static final X500AttributeOid country = X500AttributeOid.COUNTRY;                          // country 2.5.4.6
  public static final X500AttributeOid locality = X500AttributeOid.LOCALITY;                         // locality 2.5.4.7
  public static final X500AttributeOid stateOrProvince = X500AttributeOid.STATE_OR_PROVINCE;                    // stateOrProvince 2.5.4.8
  public static final X500AttributeOid streetAddress = X500AttributeOid.STREET_ADDRESS;                      //  streetAddress 2.5.4.9
  public static final X500AttributeOid organization = X500AttributeOid.ORGANIZATION;                       //  organization 2.5.4.10
  public static final X500AttributeOid organizationalUnit = X500AttributeOid.ORGANIZATIONAL_UNIT;               // organizationalUnit 2.5.4.11
  public static final X500AttributeOid title = X500AttributeOid.TITLE;                              // title 2.5.4.12
  public static final X500AttributeOid description = X500AttributeOid.DESCRIPTION;                        // description 2.5.4.13
  /**
   * postalAddress, postOfficeBox and telexNumber are the only attribute constants in this group
   * that the static block never registers, so getAttribute returns null for them.
   */
  public static final X500AttributeOid postalAddress = X500AttributeOid.POSTAL_ADDRESS;                    // postalAddress 2.5.4.16
  public static final X500AttributeOid postalCode = X500AttributeOid.POSTAL_CODE;                       // postalCode 2.5.4.17
  public static final X500AttributeOid postOfficeBox = X500AttributeOid.POST_OFFICE_BOX;                    // postOfficeBox 2.5.4.18
  public static final X500AttributeOid telephoneNumber = X500AttributeOid.TELEPHONE_NUMBER;                  // telephoneNumber 2.5.4.20
  public static final X500AttributeOid telexNumber = X500AttributeOid.TELEX_NUMBER;                      // telexNumber 2.5.4.21
  /**
   * Its short name in the static block is fax, not the field name, so getOIDMapping("fax") finds
   * it and getAttribute returns fax.
   */
  public static final X500AttributeOid facsimileTelephoneNumber = X500AttributeOid.FACSIMILE_TELEPHONE_NUMBER; // facsimileTelephoneNumber 2.5.4.23
  public static final X500AttributeOid givenName = X500AttributeOid.GIVEN_NAME;                        // givenName 2.5.4.42
  public static final X500AttributeOid initials = X500AttributeOid.INITIALS;                         // initials 2.5.4.43
  public static final X500AttributeOid generationQualifier = X500AttributeOid.GENERATION_QUALIFIER;             // generationQualifier 2.5.4.44
  public static final X500AttributeOid uniqueIdentifier = X500AttributeOid.UNIQUE_IDENTIFIER;                // uniqueIdentifier 2.5.4.45
  public static final X500AttributeOid dnQualifier = X500AttributeOid.DN_QUALIFIER;                     // dnQualifier 2.5.4.46

  public static final Oid pkcs7 = new Oid("1.2.840.113549.1.7");             // 1.2.840.113549.1.7

  /**
   * None of these content-type constants is registered in the static block, so they are reachable
   * only as fields.
   */
  public static final Pkcs7DataOid data = Pkcs7DataOid.DATA;                                    // data 1.2.840.113549.1.7.1
  public static final Pkcs7DataOid signedData = Pkcs7DataOid.SIGNED_DATA;                              // signedData 1.2.840.113549.1.7.2
  public static final Pkcs7DataOid envelopedData = Pkcs7DataOid.ENVELOPED_DATA;                           // envelopedData 1.2.840.113549.1.7.3
  public static final Pkcs7DataOid signedAndEnvelopedData = Pkcs7DataOid.SIGNED_AND_ENVELOPED_DATA;             // signedAndEnvelopedData 1.2.840.113549.1.7.4
  public static final Pkcs7DataOid digestedData = Pkcs7DataOid.DIGESTED_DATA;                            // digestedData 1.2.840.113549.1.7.5
  public static final Pkcs7DataOid encryptedData = Pkcs7DataOid.ENCRYPTED_DATA;                           // encryptedData 1.2.840.113549.1.7.6


  public static final Oid pkcs9 = new Oid("1.2.840.113549.1.9");              // 1.2.840.113549.1.9

  /**
   * Registered with addAttribute under emailAddress, so getAttribute gives that name back and the
   * reverse key is emailaddress.
   */
  public static final Pkcs9AttributeOid emailAddress = Pkcs9AttributeOid.EMAIL_ADDRESS;                    // emailAddress  1.2.840.113549.1.9.1
  public static final Pkcs9AttributeOid unstructuredName = Pkcs9AttributeOid.UNSTRUCTURED_NAME;                 // unstructuredName 1.2.840.113549.1.9.2
  public static final Pkcs9AttributeOid contentType = Pkcs9AttributeOid.CONTENT_TYPE;                      // contentType 1.2.840.113549.1.9.3
  public static final Pkcs9AttributeOid messageDigest = Pkcs9AttributeOid.MESSAGE_DIGEST;                    //  messageDigest 1.2.840.113549.1.9.4
  public static final Pkcs9AttributeOid signingTime = Pkcs9AttributeOid.SIGNING_TIME;                     //  signingTime 1.2.840.113549.1.9.5
  public static final Pkcs9AttributeOid counterSignature = Pkcs9AttributeOid.COUNTER_SIGNATURE;               // counterSignature 1.2.840.113549.1.9.6
  public static final Pkcs9AttributeOid challengePassword = Pkcs9AttributeOid.CHALLENGE_PASSWORD;              // challengePassword 1.2.840.113549.1.9.7
  public static final Pkcs9AttributeOid unstructuredAddress = Pkcs9AttributeOid.UNSTRUCTURED_ADDRESS;             // unstructuredAddress 1.2.840.113549.1.9.8
  public static final Pkcs9AttributeOid extendedCertificateAttributes = Pkcs9AttributeOid.EXTENDED_CERTIFICATE_ATTRIBUTES; // extendedCertificateAttributes 1.2.840.113549.1.9.9

  public static final Pkcs9AttributeOid extensionRequest = Pkcs9AttributeOid.EXTENSION_REQUEST;               // extensionRequest 1.2.840.113549.1.9.14

  /**
   * Registered as an attribute rather than as an algorithm, so getAttribute finds it and
   * getJCAMapping does not.
   */
  public static final Pkcs9AttributeOid smimeCapabilities = Pkcs9AttributeOid.SMIME_CAPABILITIES;              // smimeCapabilities 1.2.840.113549.1.9.15

  public static final Pkcs9AttributeOid friendlyName = Pkcs9AttributeOid.FRIENDLY_NAME;                    // friendlyName 1.2.840.113549.1.9.20
  public static final Pkcs9AttributeOid localKeyID = Pkcs9AttributeOid.LOCAL_KEY_ID;                           // localKeyID 1.2.840.113549.1.9.21

  public static final Pkcs9AttributeOid x509Certificate = Pkcs9AttributeOid.X509_CERTIFICATE;                    // x509Certificate 1.2.840.113549.1.9.22.1
  public static final Pkcs9AttributeOid sdsiCertificate = Pkcs9AttributeOid.SDSI_CERTIFICATE;                    // sdsiCertificate 1.2.840.113549.1.9.22.2

  public static final Pkcs9AttributeOid x509CRL = Pkcs9AttributeOid.X509_CRL;                              // x509CRL 1.2.840.113549.1.9.23.1

  public static final Pkcs9AttributeOid smime = Pkcs9AttributeOid.SMIME;                                 // smime 1.2.840.113549.1.9.16
  /**
   * Registered with the short name id-aa-encrypKeyPref rather than its field name.
   */
  public static final Pkcs9AttributeOid smimeEncrypKeyPref = Pkcs9AttributeOid.SMIME_ENCRYP_KEY_PREF;    // smimeCapabilities.SMIME_ENCRYP_KEY_PREF 1.2.840.113549.1.9.16.2.11
  /**
   * Neither wrap constant is registered in the static block, so name lookups for them return null.
   */
  public static final Pkcs9AttributeOid cmsTripleDesWrap = Pkcs9AttributeOid.CMS_TRIPLE_DES_WRAP;
  public static final Pkcs9AttributeOid cmsRC2Wrap = Pkcs9AttributeOid.CMS_RC2_WRAP;

  /**
   * None of the extension constants in this group is passed to an add method, so getJCAMapping and
   * getAttribute return null for each and log.
   */
  public static final Oid x509CertificateExtension = new Oid("2.5.29");                   //  2.5.29
  public static final X509ExtensionOid subjectKeyIdentifier = X509ExtensionOid.SUBJECT_KEY_IDENTIFIER;              // subjectKeyIdentifier 2.5.29.14
  public static final X509ExtensionOid keyUsage = X509ExtensionOid.KEY_USAGE;                             // keyUsage    2.5.29.15
  public static final X509ExtensionOid privateKeyUsagePeriod = X509ExtensionOid.PRIVATE_KEY_USAGE_PERIOD;            // privateKeyUsagePeriod 2.5.29.16
  public static final X509ExtensionOid subjectAltName = X509ExtensionOid.SUBJECT_ALT_NAME;                     // subjectAltName 2.5.29.17
  public static final X509ExtensionOid issuerAltName = X509ExtensionOid.ISSUER_ALT_NAME;                      // issuerAltName 2.5.29.18
  public static final X509ExtensionOid basicConstraints = X509ExtensionOid.BASIC_CONSTRAINTS;                   // basicConstraints 2.5.29.19
  public static final X509ExtensionOid cRLNumber = X509ExtensionOid.CRL_NUMBER;                           // cRLNumber
  public static final X509ExtensionOid certificatePolicies = X509ExtensionOid.CERTIFICATE_POLICIES;                // certificatePolicies 2.5.29.32
  public static final X509ExtensionOid policyMappings = X509ExtensionOid.POLICY_MAPPINGS;                    // policyMappings 2.5.29.33
  public static final X509ExtensionOid authorityKeyIdentifier = X509ExtensionOid.AUTHORITY_KEY_IDENTIFIER;          // authorityKeyIdentifier 2.5.29.35
  public static final X509ExtensionOid extKeyUsage = X509ExtensionOid.EXT_KEY_USAGE;                         // extKeyUsage 2.5.29.37
  public static final X509ExtensionOid cRLReason = X509ExtensionOid.CRL_REASON;                           // cRLReason 2.5.29.21
  public static final X509ExtensionOid holdInstructionCode = X509ExtensionOid.HOLD_INSTRUCTION_CODE;               // holdInstructionCode
  public static final X509ExtensionOid invalidityDate = X509ExtensionOid.INVALIDITY_DATE;                    // invalidityDate 2.5.29.24
  public static final X509ExtensionOid subjectDirectoryAttributes = X509ExtensionOid.SUBJECT_DIRECTORY_ATTRIBUTES;      // subjectDirectoryAttributes 2.5.29.9
  public static final X509ExtensionOid policyConstraints = X509ExtensionOid.POLICY_CONSTRAINTS;                   // policyConstraints 2.5.29.36
  public static final X509ExtensionOid nameConstraints = X509ExtensionOid.NAME_CONSTRAINTS;                     // nameConstraints 2.5.29.30
  public static final X509ExtensionOid cRLDistributionPoints = X509ExtensionOid.CRL_DISTRIBUTION_POINTS;             // cRLDistributionPoints 2.5.29.31
  public static final X509ExtensionOid issuingDistributionPoint = X509ExtensionOid.ISSUING_DISTRIBUTION_POINT;          //  issuingDistributionPoint 2.5.29.28
  public static final X509ExtensionOid extendedKeyUsage = X509ExtensionOid.EXTENDED_KEY_USAGE;                   // extendedKeyUsage 2.5.29.37
  public static final X509ExtensionOid inhibitAnyPolicy = X509ExtensionOid.INHIBIT_ANY_POLICY;                   // inhibitAnyPolicy 2.5.29.54

//////////
  // ANSI X9.62
//////////

  public static final PublicKeyEncryptionOid rsa = PublicKeyEncryptionOid.RSA;                  // rsa 2.5.8.1.1
  public static final SignatureOid dsaANSI = SignatureOid.DSAANSI;                         // dsa 1.2.840.10040.4.1 ANSI X9.62
  public static final SignatureOid dsaWithSHA1 = SignatureOid.DSA_WITH_SHA1;                  // dsa-with-sha1 1.2.840.10040.4.3  ANSI
  public static final SignatureOid ecdsa = SignatureOid.ECDSA;                            // ecdsa 1.2.840.10045.2.1 ASNI X9.62
  /**
   * Shares the name DESede/CBC with tripleDesCBC. Because tripleDesCBC is registered after it,
   * getOIDMapping("DESede/CBC") returns tripleDesCBC, while getJCAMapping(des3CBC) still gives
   * DESede/CBC.
   */
  public static final SymmetricCipherOid des3CBC = SymmetricCipherOid.DES3CBC;
  public static final Oid dhKeyAgreementx942 = new Oid("1.2.840.10046.2.1");    // dhKeyAgreement 1.2.840.10046.2.1 ANSI X9.42
  public static final SymmetricCipherOid desCBC = SymmetricCipherOid.DESCBC;
  public static final SignatureOid rsaSignature = SignatureOid.RSA_SIGNATURE;                    // rsaSignature.1.3.14.3.2.11
  public static final SignatureOid dsa = SignatureOid.DSA;                             // 1.3.14.3.2.12
  /**
   * Also registered under SHA1withRSA, but before sha1WithRSASignature, so the reverse key
   * sha1withrsa is last set to sha1WithRSASignature, not to this field.
   */
  public static final SignatureOid shaWithRSASignature = SignatureOid.SHA_WITH_RSASIGNATURE;              // shaWithRSASignature 1.3.14.3.2.15
  public static final Oid dhWithCommonModulus = new Oid("1.3.14.3.2.16");  // dhWithCommonModulus 1.3.14.3.2.16
  public static final SignatureOid dsaCommon = SignatureOid.DSA_COMMON;                        // dsaCommon 1.3.14.3.2.18
  public static final SignatureOid dsaCommonWithSHA = SignatureOid.DSA_COMMON_WITH_SHA;               // dsaCommonWithSHA1 1.3.14.3.2.19
  public static final SignatureOid md2WithRSASignature = SignatureOid.MD2_WITH_RSASIGNATURE;             // md2WithRSASignature 1.3.14.3.2.24
  public static final SignatureOid md5WithRSASignature = SignatureOid.MD5_WITH_RSASIGNATURE;             // md5WithRSASignature 1.3.14.3.2.25
  /**
   * Registered under SHA and then SHA-1, and later aliased as SHA1, so three reverse keys lead
   * here while getJCAMapping(sha1) returns SHA-1.
   */
  public static final DigestOid sha1 = DigestOid.SHA1;                                   // sha1 1.3.14.3.2.26
  public static final SignatureOid sha1WithRSASignature = SignatureOid.SHA1_WITH_RSA;                 // same OID as sha1WithRSAEncryption

  public static final Oid pkcs12 = new Oid("1.2.840.113549.1.12");          // pkcs12 1.2.840.113549.1.12

  /**
   * Each PBE constant here gets its own distinct name in the static block, so these six map one to
   * one in both directions.
   */
  public static final Pkcs12AlgorithmOid pbeWithSHAAnd128BitRC4 = Pkcs12AlgorithmOid.PBE_WITH_SHA_AND_128BITRC4;         // pbeWithSHAAnd128BitRC4 1.2.840.113549.1.12.1.1
  public static final Pkcs12AlgorithmOid pbeWithSHAAnd40BitRC4 = Pkcs12AlgorithmOid.PBE_WITH_SHA_AND_40BIT_RC4;          // pbeWithSHAAnd40BitRC4 1.2.840.113549.1.12.1.2
  public static final Pkcs12AlgorithmOid pbeWithSHAAnd3_KeyTripleDES_CBC = Pkcs12AlgorithmOid.PBE_WITH_SHA_AND_3KEYTRIPLEDES_CBC;  // pbeWithSHAAnd3-KeyTripleDES-CBC  1.2.840.113549.1.12.1.3
  public static final Pkcs12AlgorithmOid pbeWithSHAAnd2_KeyTripleDESCCBC = Pkcs12AlgorithmOid.PBE_WITH_SHA_AND_2KEYTRIPLEDES_CCBC;  // pbeWithSHAAnd2-KeyTripleDES-CCBC 1.2.840.113549.1.12.1.4
  public static final Pkcs12AlgorithmOid pbeWithSHAAnd128BitRC2_CBC = Pkcs12AlgorithmOid.PBE_WITH_SHA_AND_128BITRC2_CBC;   // pbeWithSHAAnd128BitRC2_CBC 1.2.840.113549.1.12.1.5
  public static final Pkcs12AlgorithmOid pbewithSHAAnd40BitRC2_CBC = Pkcs12AlgorithmOid.PBE_WITH_SHA_AND_40BITRC2_CBC;    // pbewithSHAAnd40BitRC2_CBC 1.2.840.113549.1.12.1.6

  public static final Oid p12BagTypes = new Oid("1.2.840.113549.1.12.10.1"); // bagtypes

  /**
   * The bag type constants get no name in the static block, so getJCAMapping and getOIDMapping
   * cannot reach them.
   */
  public static final Pkcs12BagOid keyBag = Pkcs12BagOid.KEY_BAG;                               // keybag 1.2.840.113549.1.12.10.1.1
  public static final Pkcs12BagOid shroudedKeyBag = Pkcs12BagOid.SHROUDED_KEY_BAG;                         // shroudedKeyBag 1.2.840.113549.1.12.10.1.2
  public static final Pkcs12BagOid certBag = Pkcs12BagOid.CERT_BAG;                               // certBag 1.2.840.113549.1.12.10.1.3
  public static final Pkcs12BagOid crlBag = Pkcs12BagOid.CRL_BAG;                                // crlBag 1.2.840.113549.1.12.10.1.4
  public static final Pkcs12BagOid secretBag = Pkcs12BagOid.SECRET_BAG;                              // secretBag 1.2.840.113549.1.12.10.1.5
  public static final Pkcs12BagOid safeContentsBag = Pkcs12BagOid.SAFE_CONTENTS_BAG;                         // safeContentsBag 1.2.840.113549.1.12.10.1.6

  public static final Oid id_pkix = new Oid("1.3.6.1.5.5.7");         // id-pkix
  /**
   * Built by string concatenation, which calls id_pkix.toString(); the child value is right only
   * if that returns the dotted form. id_pkix must stay declared first, since a static initializer
   * cannot name a later field.
   */
  public static final Oid policyQualifier = new Oid(id_pkix + ".2");  // policyQualifier 1.3.6.1.5.5.7.2
  public static final PolicyQualifierOid cpsUri = PolicyQualifierOid.CPS_URI;                          // cpsUri.1.3.6.1.5.5.7.2.1
  public static final PolicyQualifierOid userNotice = PolicyQualifierOid.USER_NOTICE;                       // userNotice 1.3.6.1.5.5.7.2.2

  /**
   * Built the same way as policyQualifier, by appending to the string form of id_pkix, so it has
   * the same ordering need.
   */
  public static final Oid id_kp = new Oid(id_pkix + ".3");              // 1.3.6.1.5.5.7.3
  /**
   * No extended key usage constant in this group is registered in the static block, so name
   * lookups return null for each.
   */
  public static final ExtendedKeyUsageOid anyExtendedKeyUsage = ExtendedKeyUsageOid.ANY_EXTENDED_KEY_USAGE;   // anyExtendedKeyUsage 2.5.29.37.0
  public static final ExtendedKeyUsageOid serverAuth = ExtendedKeyUsageOid.SERVER_AUTH;                  // serverAuth 1.3.6.1.5.5.7.3.1
  public static final ExtendedKeyUsageOid clientAuth = ExtendedKeyUsageOid.CLIENT_AUTH;                  // clientAuth 1.3.6.1.5.5.7.3.2
  public static final ExtendedKeyUsageOid codeSigning = ExtendedKeyUsageOid.CODE_SIGNING;                 // codeSigning 1.3.6.1.5.5.7.3.3
  public static final ExtendedKeyUsageOid emailProtection = ExtendedKeyUsageOid.EMAIL_PROTECTION;              // emailProtection 1.3.6.1.5.5.7.3.4
  public static final ExtendedKeyUsageOid ipsecEndSystem = ExtendedKeyUsageOid.IPSEC_END_SYSTEM;               //  ipsecEndSystem 1.3.6.1.5.5.7.3.5
  public static final ExtendedKeyUsageOid ipsecTunnel = ExtendedKeyUsageOid.IPSEC_TUNNEL;                   // ipsecTunnel  1.3.6.1.5.5.7.3.6
  public static final ExtendedKeyUsageOid ipsecUser = ExtendedKeyUsageOid.IPSEC_USER;                     // ipsecUser    1.3.6.1.5.5.7.3.7
  public static final ExtendedKeyUsageOid timeStamping = ExtendedKeyUsageOid.TIME_STAMPING;                 // timeStamping 1.3.6.1.5.5.7.3.8
  public static final ExtendedKeyUsageOid OCSPSigning = ExtendedKeyUsageOid.OCSP_SIGNING;                  // OCSPSigning

//////////////////////////////////
  //
  //   NIST PUblished OIDs
  //
/////////////////////////////////
  public static final SymmetricCipherOid aes128CBC = SymmetricCipherOid.AES128CBC;                  // 2.16.840.1.101.3.4.1.2
  public static final SymmetricCipherOid aes192CBC = SymmetricCipherOid.AES192CBC;                // 2.16.840.1.101.3.4.1.22, AES/ECB 2.16.840.1.101.3.4.1.1
  public static final SymmetricCipherOid aes256CBC = SymmetricCipherOid.AES256CBC;                  // 2.16.840.1.101.3.4.1.42

  // Hash Algorithms
  public static final DigestOid sha256 = DigestOid.SHA256;                                 // 2.16.840.1.101.3.4.2.1
  /**
   * sha384 and sha512 each get a single name, SHA-384 and SHA-512, so getJCAMapping returns
   * exactly that, and the reverse keys are sha-384 and sha-512.
   */
  public static final DigestOid sha384 = DigestOid.SHA384;                                 // 2.16.840.1.101.3.4.2.2
  public static final DigestOid sha512 = DigestOid.SHA512;                                // 2.16.840.1.101.3.4.2.3

//////////
  // Digital Signature Initiative OIDs
//////////
  // policies
  public static final ExtensionOid ABN = ExtensionOid.ABN;                                    // 1.2.36.1.334.1.1
  /**
   * These policy constants get no names in the static block, so they are reachable only as fields.
   */
  public static final ExtensionOid CAC = ExtensionOid.CAC;                                    // 1.2.36.1.334.1.2
  // Company (name) and ACN
  public static final ExtensionOid CARN = ExtensionOid.CARN;                            // company and restricted name
  public static final ExtensionOid ATOPrimaryCertificateHolder = ExtensionOid.ATO_PRIMARY_CERTIFICATE_HOLDER;  // Devices & ORganisations with ATOs
  public static final ExtensionOid ATOSecondaryCertificateHolder = ExtensionOid.ATO_SECONDARY_CERTIFICATE_HOLDER; // Nominated employee of an ATO
  // signing info
  public static final CsiAttributeOid csiSigningInformation = CsiAttributeOid.CSI_SIGNING_INFORMATION;            // attribute


//////////
  // Identrus OIDs
//////////
  public static final Oid identrus = new Oid("1.2.840.114021");               // identrus
  /**
   * Written out in full instead of being appended to the arc constant above, unlike
   * policyQualifier and id_kp, which concatenate onto id_pkix.
   */
  public static final Oid identrusIdentity = new Oid("1.2.840.114021.1.4.1");         // identrusIdentity
  public static final Oid identrusUtility = new Oid("1.2.840.114021.1.5.1");          // identrusUtility ::= {identrus(1) identrusSpecific(5) identrusUtilityTest(1)}

//////////
  // java standard OIDs
//////////
  public static final Oid SunJKS = new Oid("1.3.6.1.4.1.42.2.17.1.1");     // 1.3.6.1.4.1.42.2.17.1.1
  /**
   * Registered under Null, so getOIDMapping returns it for null in any letter case.
   */
  public static final DigestOid nullDigest = DigestOid.NULL_DIGEST;                        // 0.0 null

  //////////
  // Map JCA string to OIDs
  ///////////

  private static HashMap jcaMapping = new HashMap();
  /**
   * jcaMapping, declared just above, maps each Oid to one algorithm name. addJCAMapping stores oid
   * to jcaName and also registers jcaName back to oid, so one call feeds both directions. If oid
   * is null, its getValue() is empty, or jcaName is null or empty, nothing is stored and nothing
   * is logged. A second call for the same Oid replaces its name: after SHA and then SHA-1 for
   * sha1, getJCAMapping(sha1) is SHA-1, though both names still resolve to sha1.
   */
  public static void addJCAMapping( Oid oid, String jcaName)                        {  if ((oid!=null)&&(oid.getValue().length()!=0)&&(jcaName!=null)&&(jcaName.length()!=0)) {jcaMapping.put(oid, jcaName);addOIDMapping(jcaName, oid);}}
  /**
   * A null oid returns null without logging. An Oid with no entry passes a configuration-category
   * message to Logs.log and returns null. Matching uses Oid's equals and hashCode, as every
   * HashMap key does, so the lookup depends on how Oid defines them.
   */
  public static String getJCAMapping(Oid oid)                                       { String result=null; if (oid!=null) {result = (String)jcaMapping.get(oid); if (result==null) Logs.log(CsiLogCategory.CONFIGURATION,"No JCA mapping exists for the Oid "+oid.toString()+".");}  return result;}

  /**
   * Holds the short attribute name for each Oid, filled only by addAttribute; it is kept apart
   * from jcaMapping, so one Oid can carry both kinds of name.
   */
  private static HashMap attributeMapping = new HashMap();
  /**
   * Stores oid to shortName and registers shortName in the reverse table, with the same null and
   * empty checks as addJCAMapping. That reverse table is shared with algorithm names, so a short
   * name that matches an algorithm name, ignoring case, replaces it or is replaced by it,
   * depending on which add runs last.
   */
  public static void addAttribute( Oid oid, String shortName, String longName)      { if ((oid!=null)&&(oid.getValue().length()!=0)&&(shortName!=null)&&(shortName.length()!=0)) {attributeMapping.put(oid, shortName);addOIDMapping(shortName, oid);}}
  /**
   * Same contract as getJCAMapping: a null oid gives null with no log, and a missing entry logs
   * and gives null. For commonName the result is cn.
   */
  public static String getAttribute( Oid oid )                                      { String result=null; if (oid!=null) {result = (String)attributeMapping.get(oid); if (result==null) Logs.log(CsiLogCategory.CONFIGURATION,"No attribute exists for the Oid "+oid.toString()+".");}  return result;}

  /** add to the OIDmap */                                                        // not case sensitive
  private static HashMap oidMapping = new HashMap();
  /**
   * Lowercases name before storing, and getOIDMapping lowercases before reading, so DESede, DESEDE
   * and desede share one key; both sides use String.toLowerCase() in the default locale. A null or
   * empty name, a null oid or an empty getValue() is dropped without a message. Being public, it
   * also takes extra aliases that have no JCA name, such as 3DES in the static block.
   */
  public static void addOIDMapping( String name, Oid oid)                           {if ((name!=null)&&(name.length()!=0)&&(oid!=null)&&(oid.getValue().length()!=0))  oidMapping.put(name.toLowerCase(), oid);}
  /**
   * A null name returns null without logging. Otherwise it looks up the lowercased name and logs a
   * configuration message when there is no entry. For example, getOIDMapping("AES/CBC") returns
   * aes128CBC, the Oid registered last under that name.
   */
  public static Oid getOIDMapping(String name)                                      {Oid oid = null;if (name!=null)    {oid=(Oid)oidMapping.get(name.toLowerCase());if (oid==null) Logs.log(CsiLogCategory.CONFIGURATION,"No OID mapping exists for the name "+name+".");      }    return oid;}

      // init
  static
  {
    // Runs once when the class initializes, after the field initializers above it in text order.
    // The three maps must stay declared before this block, or the add calls would meet null maps.
    // The order of calls in here decides which Oid wins each shared name.
    addJCAMapping( md2, "MD2");

    addJCAMapping( md5, "MD5");

    // Registered twice: jcaMapping keeps the last name, SHA-1, while the reverse table keeps both
    // sha and sha-1 pointing to sha1.
    addJCAMapping( sha1, "SHA");
    addJCAMapping( sha1, "SHA-1");
    // Adds only the reverse key sha1, so getJCAMapping(sha1) stays SHA-1.
    addOIDMapping( "SHA1", sha1);  // the micalg name openssl writes

    addJCAMapping( sha256, "SHA-256");
    // Coming second, this leaves getJCAMapping(sha256) as SHA256, while both sha-256 and sha256
    // resolve back to sha256.
    addJCAMapping( sha256, "SHA256");

    addJCAMapping( sha384, "SHA-384");

    addJCAMapping( sha512, "SHA-512");

    addJCAMapping( nullDigest, "Null");  // to represent null

    // Both Oids keep RSA in jcaMapping; only the reverse key rsa is replaced by the next call.
    addJCAMapping( Oids.rsa, "RSA");
    addJCAMapping( rsaEncryption, "RSA");  // registered last, so the name RSA looks up rsaEncryption

    addJCAMapping( rsaEncryptionOAEP, "RSA//OAEP");

    addJCAMapping( rc4, "RC4");
    addJCAMapping( rc2CBC, "RC2/CBC");
    addJCAMapping( des3CBC, "DESede/CBC");
    addJCAMapping( tripleDesCBC, "DESede/CBC");
    addOIDMapping( "3DES", tripleDesCBC);
    addOIDMapping( "DES3", tripleDesCBC);
    // DESEDE and DESede fold to the same key desede, so the second call stores the same Oid again.
    addOIDMapping( "DESEDE", tripleDesCBC);
    addOIDMapping( "DESede", tripleDesCBC);
    // desede/cbc already points to tripleDesCBC from its addJCAMapping call above, so this call
    // rewrites the same entry.
    addOIDMapping( "DESEDE/CBC", tripleDesCBC);

    addJCAMapping( desCBC, "DES/CBC");

    // Each AES Oid keeps AES/CBC in jcaMapping, so getJCAMapping does not tell the key sizes
    // apart; each call in turn overwrites only the reverse key aes/cbc.
    addJCAMapping( aes192CBC, "AES/CBC");
    addJCAMapping( aes256CBC, "AES/CBC");
    addJCAMapping( aes128CBC, "AES/CBC");  // registered last, so the name AES/CBC looks up AES-128
    // These size-specific keys give each AES Oid a reverse name of its own, for example aes/256
    // for aes256CBC.
    addOIDMapping( "AES/128", aes128CBC);  // JCA namings
    addOIDMapping( "AES/192", aes192CBC);
    addOIDMapping( "AES/256", aes256CBC);

    addJCAMapping( md2WithRSAEncryption, "MD2withRSA");
    addJCAMapping( md5WithRSAEncryption, "MD5withRSA");
    // Three fields register SHA1withRSA. sha1WithRSASignature is the same object as
    // sha1WithRSAEncryption, so after these calls sha1withrsa resolves to that shared object.
    addJCAMapping( sha1WithRSAEncryption, "SHA1withRSA");
    addJCAMapping( shaWithRSASignature, "SHA1withRSA");
    addJCAMapping( sha1WithRSASignature, "SHA1withRSA");  // multiple OID's for the same name meaning
    addJCAMapping( sha256WithRSAEncryption, "SHA256withRSA");

    // dsaANSI is registered after dsa, so the key dsa resolves to dsaANSI, while getJCAMapping
    // returns DSA for both.
    addJCAMapping( dsa, "DSA");
    addJCAMapping( dsaANSI, "DSA");
    addJCAMapping( dsaWithSHA1, "SHA1withDSA");

    addJCAMapping( pbeWithSHAAnd128BitRC4, "PBE/128/RC4/CBC");
    addJCAMapping( pbeWithSHAAnd40BitRC4, "PBE/40/RC4/CBC");
    addJCAMapping( pbeWithSHAAnd3_KeyTripleDES_CBC, "PBE/192/DESede/CBC");
    addJCAMapping( pbeWithSHAAnd2_KeyTripleDESCCBC, "PBE/128/DESede/CBC");
    addJCAMapping( pbeWithSHAAnd128BitRC2_CBC, "PBE/128/RC2/CBC");
    addJCAMapping( pbewithSHAAnd40BitRC2_CBC, "PBE/40/RC2/CBC");

    // The only constant built with new Oid in this class that the block registers; its reverse key
    // is sunjks.
    addJCAMapping( SunJKS, "sunJKS");


    // From here on addAttribute registers short names. Each one goes into attributeMapping and,
    // lowercased, into the reverse table shared with the algorithm names above; for example, ou
    // resolves to organizationalUnit.
    addAttribute(commonName, "cn", "commonName");
    addAttribute(surname, "sn", "surname");
    // The short name equals the field name here, so getAttribute(serialNumber) returns
    // serialNumber and the reverse key is serialnumber.
    addAttribute(serialNumber, "serialNumber", "serialNumber");
    addAttribute(country, "c", "country");
    addAttribute(locality, "l", "locality");
    addAttribute(stateOrProvince, "st", "stateOrProvince");
    addAttribute(streetAddress, "street", "streetAddress");
    addAttribute(organization, "o", "organization");
    addAttribute(organizationalUnit, "ou", "organizationalUnit");
    addAttribute(title, "title", "title");
    addAttribute(description, "description", "description");
    addAttribute(postalCode, "postalCode", "postalCode");
    addAttribute(telephoneNumber, "telephoneNumber", "telephoneNumber");
    addAttribute(facsimileTelephoneNumber, "fax", "facsimileTelephoneNumber");
    addAttribute(givenName, "givenName", "givenName");
    addAttribute(initials, "initials", "initials");
    addAttribute(uniqueIdentifier, "uniqueIdentifier", "uniqueIdentifier");
    addAttribute(dnQualifier, "dnQualifier", "dnQualifier");
    addAttribute(generationQualifier, "generationQualifier", "generationQualifier");

    // These PKCS 9 attributes go into the same table as the directory attributes above, so
    // getAttribute and getOIDMapping treat both groups alike.
    addAttribute(emailAddress, "emailAddress", "emailAddress");
    addAttribute(smimeCapabilities, "smimeCapabilities", "smimeCapabilities");
    addAttribute(unstructuredName, "unstructuredName", "unstructuredName");
    addAttribute(unstructuredAddress, "unstructuredAddress", "unstructuredAddress");

    // After lowercasing, the reverse key is id-aa-encrypkeypref, hyphens kept.
    addAttribute(smimeEncrypKeyPref, "id-aa-encrypKeyPref", "id-aa-encrypKeyPref");

  }

}
