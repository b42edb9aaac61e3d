package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.prng.CsiSecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

/**
 * <p>Encapsulates a SecretKey with the associated algorithm and Initialisation Vector.</p>
 */
public class SecretKeyMaterial
{
	private Oid _alg = null;
	private SecretKey _key = null;
	private byte[] _IV = null;
	private boolean PBE = false;
	private PBEParameterSpec pbeParams = null;
	
	/**
	 * Creates secret key material for the given algorithm and secret key.
	 * A random initialisation vector is generated.
	 * @param encalg - Algorithm used to encrypt content ({@link Oids#tripleDesCBC},
	 * 	{@link Oids#aes128CBC} or {@link Oids#pbeWithSHAAnd3_KeyTripleDES_CBC})
	 * @param secretKey - The secret key to wrap around.
	 * @return SecretKeyMaterial instance wrapping the SecretKey.
	 */
	public static SecretKeyMaterial getInstance(Oid encalg,SecretKey secretKey)
	{
		if(encalg==null)throw new IllegalArgumentException("SecretKeyMaterial(Oid,SecretKey) - Oid is null.");
		if(secretKey==null)throw new IllegalArgumentException("SecretKeyMaterial(Oid,SecretKey) - SecretKey is null.");
		return new SecretKeyMaterial(encalg,secretKey);
	}
	
	private SecretKeyMaterial(Oid encalg,SecretKey secretKey)
	{
		// Must be set before isValidCipherOID runs, since the PBE OID is accepted only while this
		// flag is true.
		PBE = encalg.equals(Oids.pbeWithSHAAnd3_KeyTripleDES_CBC);
		if(!isValidCipherOID(encalg) )
			throw new IllegalArgumentException("SecretKeyMaterial(Oid,SecretKey)"+
					" - Illegal algorithm Oid specified. Must be either"+
					" Oids.tripleDesCBC, Oids.aes128, Oids.aes192 or "+
					"Oids.aes256.");
		_alg = encalg;
		_key = secretKey;
		// The IV length follows the cipher block size: 8 bytes for triple DES, including the PBE
		// variant, and 16 for AES.
		if(encalg.equals(Oids.tripleDesCBC) || encalg.equals(Oids.pbeWithSHAAnd3_KeyTripleDES_CBC)){
			_IV = new byte[8];
		}else{ 
			_IV = new byte[16];
		}
		// Every instance starts with a freshly random IV.
		CsiSecureRandom sr = new CsiSecureRandom();
		sr.nextBytes(_IV);
	}
	
	/**
	 * Returns the Algorithm Oid for content encryption.
	 */
	public Oid getAlgorithmOID()
	{
		return _alg;
	}
	
	/**
	 * Returns the secretKey wrapped by this object.
	 */
	public SecretKey getSecretKey()
	{
		return _key;
	}
	
	/**
	 * Returns the initialisation vector used for encryption.
	 */
	public byte[] getInitialisationVector()
	{
		// Returns the internal array, not a copy.
		return _IV;
	}
	
	/**
	 * Ignored unless the algorithm is the PBE one. In that case both the parameters and the IV are
	 * replaced, the IV by the caller's array as given.
	 */
	public void setPBEParameters(PBEParameterSpec params, byte[] iv) {
		if (PBE) {
			pbeParams = params;
			_IV = iv;
		}
	}
	
	/**
	 * Null for non-PBE material, and for PBE material before setPBEParameters is called.
	 */
	public PBEParameterSpec getPBEParameters() {
		if (PBE)
			return pbeParams;
		else
			return null;
	}


	/**
	 * Private method for detemining whether
	 * a {@link Oid} corresponding to an
	 * encryption algorithm is valid.
	 * @param encryptionOid - Oid for encryption algorithm.
	 * @return <code>true</code> if the OID is valid,
	 * 	otherwise <code>false</code>.
	 */
	private boolean isValidCipherOID(Oid encryptionOid)
	{
		return (encryptionOid.equals(Oids.tripleDesCBC)
				|| encryptionOid.equals(Oids.aes128CBC)
				|| (PBE && encryptionOid.equals(Oids.pbeWithSHAAnd3_KeyTripleDES_CBC)));
	}

	
	
}
