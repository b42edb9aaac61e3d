/*
 * Provides RSA encryption with PKCS #1 v1.5 padding as a JCE CipherSpi. engineInit checks the key
 * against the mode and stores both. Update calls only buffer input, and engineDoFinal runs encrypt
 * or decrypt over the whole buffer and then resets it. Wrapping encrypts a key's encoding.
 * Unwrapping either hands the blob to the token store for a CsiPrivateKey, or decrypts it in
 * software and rebuilds a secret key. An init is needed before any operation, because the starting
 * mode 0 matches none of them.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.crypto.symmetriccipher.SymmetricKeyFactory;
import au.gov.briravik.common.ByteArray;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA with PKCS#1 v1.5 padding (block type 2). Encrypts and wraps with a public key;
 * decrypts and unwraps with a software private key, or unwraps with the token key
 * behind a CsiPrivateKey.
 */
public class RsaCipherSpi extends CipherSpi
{
	/**
	 * Zero matches none of the Cipher mode constants, so a cipher that has not been initialised
	 * fails in doFinal, wrap and unwrap.
	 */
	private int m_opmode = 0;
	private Key m_key = null;
	/**
	 * Holds input from the update calls until doFinal, because RSA works on one whole block at a
	 * time.
	 */
	private ByteArray m_buffer = new ByteArray();

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE"))
		{
			throw new NoSuchAlgorithmException("RSA does not support the mode " + mode + ".");
		}
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		if (!padding.equalsIgnoreCase("PKCS1Padding"))
		{
			throw new NoSuchPaddingException("RSA only supports PKCS1Padding, not " + padding + ".");
		}
	}

	protected int engineGetBlockSize()
	{
		// Zero is the JCE value for a cipher that is not a block cipher.
		return 0;
	}

	protected int engineGetOutputSize(int inputLen)
	{
		// With an RSA key the output is one block of the modulus length in bytes. A token key, or
		// no key at all, falls back to the input length.
		return (m_key instanceof RSAKey) ? RsaUtils.getModulusBytes((RSAKey) m_key) : inputLen;
	}

	protected byte[] engineGetIV()
	{
		return null;
	}

	protected AlgorithmParameters engineGetParameters()
	{
		return null;
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		if (key instanceof RSAKey)
		{
			return ((RSAKey) key).getModulus().bitLength();
		}
		if (key instanceof CsiPrivateKey)
		{
			// A token key has no readable modulus, so its size comes from the public key in its
			// certificate.
			return engineGetKeySize(((CsiPrivateKey) key).getAssociatedCertificate().getPublicKey());
		}
		throw new InvalidKeyException("The key is not an RSA key.");
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		// Encrypt and wrap need a public key. Decrypt and unwrap need either a software RSA
		// private key or a token key whose algorithm is RSA.
		boolean publicOperation = (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE);
		if (publicOperation && !(key instanceof RSAPublicKey))
		{
			throw new InvalidKeyException("Encryption and key wrapping need an RSA public key.");
		}
		if (!publicOperation && !(key instanceof RSAPrivateKey)
				&& !(key instanceof CsiPrivateKey && "RSA".equalsIgnoreCase(key.getAlgorithm())))
		{
			throw new InvalidKeyException("Decryption and key unwrapping need an RSA private key.");
		}
		m_opmode = opmode;
		m_key = key;
		// A new init discards any input still held in the buffer.
		m_buffer = new ByteArray();
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (params != null)
		{
			throw new InvalidAlgorithmParameterException("RSA takes no parameters.");
		}
		engineInit(opmode, key, random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (params != null)
		{
			throw new InvalidAlgorithmParameterException("RSA takes no parameters.");
		}
		engineInit(opmode, key, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		m_buffer.append(input, inputOffset, inputLen);
		// Nothing is output until doFinal.
		return new byte[0];
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	{
		m_buffer.append(input, inputOffset, inputLen);
		return 0;
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
		throws IllegalBlockSizeException, BadPaddingException
	{
		if (input != null)
		{
			m_buffer.append(input, inputOffset, inputLen);
		}
		// The buffer is taken and replaced before the operation runs, so the next call starts
		// empty even if this one throws.
		byte[] data = m_buffer.getDefensiveBytes();
		m_buffer = new ByteArray();
		if (m_opmode == Cipher.ENCRYPT_MODE)
		{
			return encrypt(data);
		}
		else if (m_opmode == Cipher.DECRYPT_MODE && m_key instanceof RSAPrivateKey)
		{
			return decrypt(data);
		}
		throw new IllegalStateException("The RSA cipher is not initialised for encryption or for decryption with a software key.");
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		// The result is computed before the output buffer is checked, so a ShortBufferException
		// still leaves the buffered input consumed.
		byte[] result = engineDoFinal(input, inputOffset, inputLen);
		if (output == null || output.length - outputOffset < result.length)
		{
			throw new ShortBufferException("The output buffer needs " + result.length + " bytes.");
		}
		System.arraycopy(result, 0, output, outputOffset, result.length);
		return result.length;
	}

	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
	{
		if (m_opmode != Cipher.WRAP_MODE)
		{
			throw new IllegalStateException("The RSA cipher is not initialised for key wrapping.");
		}
		// A null key and a key with no encoding both give InvalidKeyException. The encoding must
		// also fit within the padding limit that encrypt enforces.
		byte[] encoded = (key == null) ? null : key.getEncoded();
		if (encoded == null)
		{
			throw new InvalidKeyException("The key to wrap has no encoding.");
		}
		return encrypt(encoded);
	}

	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		if (m_opmode != Cipher.UNWRAP_MODE)
		{
			throw new IllegalStateException("The RSA cipher is not initialised for key unwrapping.");
		}
		if (m_key instanceof CsiPrivateKey)
		{
			// The token holding the key unwraps it.
			try
			{
				// The associated certificate selects the token key. A failure in the token store
				// is rethrown as InvalidKeyException.
				return AllTokens.getInstance().unwrapSecretKey(((CsiPrivateKey) m_key).getAssociatedCertificate(),
						wrappedKeyAlgorithm, new ByteArray(wrappedKey));
			}
			catch (TokenStoreException e)
			{
				throw new InvalidKeyException("The token could not unwrap the key: " + e.getMessage(), e);
			}
		}
		byte[] keyBytes;
		try
		{
			// Padding and size failures are turned into InvalidKeyException, the only key error
			// unwrap may throw.
			keyBytes = decrypt(wrappedKey);
		}
		catch (BadPaddingException e)
		{
			throw new InvalidKeyException("The key could not be unwrapped: " + e.getMessage(), e);
		}
		catch (IllegalBlockSizeException e)
		{
			throw new InvalidKeyException("The key could not be unwrapped: " + e.getMessage(), e);
		}
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, wrappedKeyAlgorithm);
		try
		{
			// An algorithm known to SymmetricKeyFactory gives a CSI secret key. An unknown
			// algorithm name leaves the plain SecretKeySpec.
			return new SymmetricKeyFactory(wrappedKeyAlgorithm).generateKey(keySpec);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Not a CSI cipher: the key is returned as it is.
			return keySpec;
		}
		catch (InvalidKeySpecException e)
		{
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	// PKCS#1 block type 2 padding, then m^e mod n.
	private byte[] encrypt(byte[] data) throws IllegalBlockSizeException
	{
		RSAPublicKey publicKey = (RSAPublicKey) m_key;
		int length = RsaUtils.getModulusBytes(publicKey);
		// Padding takes at least 11 bytes: 0x00, 0x02, eight nonzero bytes and a 0x00 separator.
		// For example, a 128 byte modulus carries at most 117 data bytes.
		if (data.length > length - 11)
		{
			throw new IllegalBlockSizeException("RSA can encrypt at most " + (length - 11) + " bytes with this key.");
		}
		ByteArray padded = Pkcs1.makePKCS1ForEncryption(data, length);
		BigInteger m = new BigInteger(1, padded.getDefensiveBytes());
		BigInteger c = RsaUtils.modPow2(m, publicKey.getModulus(), publicKey.getPublicExponent());
		// The output is left-padded to the modulus length, so leading zero bytes of c are kept.
		return RsaUtils.toFixedBytes(c, length);
	}

	// c^d mod n, then the PKCS#1 block type 2 padding is removed.
	private byte[] decrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException
	{
		RSAPrivateKey privateKey = (RSAPrivateKey) m_key;
		BigInteger n = privateKey.getModulus();
		BigInteger c = new BigInteger(1, data);
		// Input that is longer than the modulus, or whose value is not below n, is not a valid
		// ciphertext.
		if (data.length > RsaUtils.getModulusBytes(privateKey) || c.compareTo(n) >= 0)
		{
			throw new IllegalBlockSizeException("The RSA input is larger than the modulus.");
		}
		BigInteger m = RsaUtils.decryptBlinded(privateKey, c);
		if (m.signum() == 0)
		{
			throw new BadPaddingException("The decrypted data is not a PKCS#1 block type 2.");
		}
		// Converting to the full modulus length restores the leading zero byte that BigInteger
		// drops, so block[0] and block[1] can be checked.
		byte[] block = RsaUtils.toFixedBytes(m, RsaUtils.getModulusBytes(privateKey));
		if (block[0] != 0 || block[1] != 2)
		{
			throw new BadPaddingException("The decrypted data is not a PKCS#1 block type 2.");
		}
		// The search for the zero separator starts after the two header bytes. The separator must
		// exist and sit at index 10 or later, so at least eight padding bytes, indices 2 to 9,
		// come before it.
		int separator = 2;
		while (separator < block.length && block[separator] != 0)
		{
			separator++;
		}
		if (separator == block.length || separator < 10)
		{
			throw new BadPaddingException("The PKCS#1 padding of the decrypted data is invalid.");
		}
		// Only blocks that passed the header and separator checks reach extraction.
		return Pkcs1.extractDataFromPkcs1(block);
	}
}
