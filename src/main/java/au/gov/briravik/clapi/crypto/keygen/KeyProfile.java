package au.gov.briravik.clapi.crypto.keygen;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.SubjectPublicKeyInfo;
import au.gov.briravik.clapi.certs.extensions.KeyUsage;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Key usage and modulus size for one RSA key pair. The keys come from generateKeys, or from stored
 * keys via the package constructor.
 */
public class KeyProfile {

	private PublicKey publicKey = null;
	private PrivateKey privateKey = null;
	
	// signing usage: only the first two bits are set
	private static final KeyUsage sigUsage = new KeyUsage( new boolean[] { true, true, false, false, false, false, false, false, false } );

	// enveloping usage: only the third bit is set
	private static final KeyUsage encUsage = new KeyUsage( new boolean[] { false, false, true, false, false, false, false, false, false } );

	
	private SubjectPublicKeyInfo subKeyInfo = null;

  private final KeyUsage m_keyUsage;
  
  private final int m_keySize;
  
  public static KeyProfile getDefaultSigningProfile(int keysize) {
    return new KeyProfile(sigUsage, keysize);
  }

  public static KeyProfile getDefaultEnvelopingProfile(int keysize) {
    return new KeyProfile(encUsage, keysize);
  }

  public KeyProfile( 
      KeyUsage keyUsage ) {
    
    // Defaults to a 1024-bit modulus.
    this(keyUsage, 1024);
  }
  
  KeyProfile( 
      KeyUsage keyUsage,
      RSAPrivateKey privateKey,
      RSAPublicKey publicKey ) {
    
    // The size comes from the modulus, so a restored key outside 1024 to 8192 bits is rejected
    // here.
    this(keyUsage, publicKey.getModulus().bitLength() );
    
    this.privateKey = privateKey;
    this.publicKey = publicKey;
  }
  
  /** 
   * Creates a new KeyProfile class.
   *
   * <p>This class represents the types of key pairs a client wishes to generate.
   * The key pair generation occurs via the call to generateKeys after this class
   * has been created.
   * 
   * @param keyUsage the key usage to set on the certificate signing request's 
   *                 KeyUsage extension.
   * @param keySize the keysize of the key pair to be generated: the minimum is
   *                1024, maximum value is 8192
   */
  public KeyProfile( 
      KeyUsage keyUsage, 
      int keySize ) {
    if ( keyUsage == null ) {
     throw new IllegalArgumentException( 
         "KeyProfile.KeyProfile(KeyUsage, int) - " +
         "The supplied KeyUsage is null.");
    }
    
    // The upper bound here is 8192, below the generator's own limit of 16384.
    if ( ( keySize < KeyProfile.KEYSIZE_MIN) || 
         ( keySize > KeyProfile.KEYSIZE_MAX ) ) {
     
     throw new IllegalArgumentException( 
         "KeyProfile.KeyProfile(KeyUsage, int) - " +
         "The supplied keysize must be between "+ 
         KEYSIZE_MIN + " and " + KEYSIZE_MAX + ".");
    }
    
    m_keyUsage = keyUsage;
    m_keySize = keySize;
  }
  
  private static final int KEYSIZE_MIN = 1024;
  
  private static final int KEYSIZE_MAX = 8192;
  
  public KeyUsage getKeyUsage() {
	  return this.m_keyUsage;
  }
  
  protected void generateKeys() {
    CsiRsaKeyPairGenerator keyGen = new CsiRsaKeyPairGenerator();

    keyGen.initialize( m_keySize, null );

    // Each call replaces any earlier key pair held by this profile.
    KeyPair keyPair = keyGen.generateKeyPair();
    
    privateKey = keyPair.getPrivate();
    publicKey = keyPair.getPublic();
  }
  
  protected SubjectPublicKeyInfo getPublicKeyInfo() throws IOException, CoderException {
    // No keys yet, whether not generated or not restored, gives null.
    if ( publicKey == null ) {
      return null;
    }
    // Built on the first call and reused afterwards.
    if ( subKeyInfo == null ) {
      subKeyInfo = new SubjectPublicKeyInfo( publicKey );
    }
    
    return subKeyInfo;
  }
  
  protected PrivateKey getPrivateKey() {
    return privateKey;
  }
}
