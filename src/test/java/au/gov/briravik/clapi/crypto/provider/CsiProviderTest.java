/*
 * Each test compares CSIPROVIDER with the JDK's own providers (SUN, SunJCE, SunRsaSign) on the
 * same input, looping over the algorithm names that names(type) reads from the registered
 * provider. The static block must run first: it turns on headless mode, has
 * Providers.getCsiProvider() called, and then looks the provider up by name into CSI, which every
 * test and helper uses. The RSA and DSA key pairs are made once after that, with seeded JDK
 * generators, and shared by the cipher, signature, key factory and parameter tests. data(n) gives
 * the same n bytes on every run, so a failure can be repeated.
 */
package au.gov.briravik.clapi.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.Providers;
import au.gov.briravik.testutil.Pki;

/**
 * Every algorithm CSIPROVIDER registers gives the JDK's result on the same input (known vectors where the JDK
 * has none), reports wrong padding and keys as the JCA says, and needs no display. The loops run over the registered
 * names, so a new registration fails here until it is compared with something.
 */
class CsiProviderTest
{
	/**
	 * The provider as Security holds it under CsiProvider.NAME, not a new instance, so the tests
	 * exercise the registered services and their aliases.
	 */
	private static final Provider CSI;

	static
	{
		// Nothing in the provider may need a display (the PRNG seed window in particular).
		System.setProperty("java.awt.headless", "true");
		// Called before the lookup below, because Security.getProvider gives null for a name that
		// is not installed.
		Providers.getCsiProvider();
		CSI = Security.getProvider(CsiProvider.NAME);
	}

	/**
	 * Static initialisers run in textual order, so these pairs are made only after CSI is set and
	 * headless mode is on.
	 */
	private static final KeyPair RSA = jdkPair("RSA", 1);
	private static final KeyPair DSA = jdkPair("DSA", 2);

	@Test
	void everyAliasNamesARegisteredAlgorithm()
	{
		assertEquals(CsiProvider.class, CSI.getClass());
		for (Object entry : CSI.keySet())
		{
			// A limit of 4 keeps any dots in the alias itself, so a key of the form
			// Alg.Alias.Cipher.X splits into Alg, Alias, the type and the alias; entries without
			// the Alg prefix are services or their attributes and are skipped.
			String[] key = ((String) entry).split("\\.", 4);
			if (key[0].equals("Alg"))
			{
				// getService resolves aliases, so null here means an alias points at an algorithm
				// the provider never registered.
				assertNotNull(CSI.getService(key[2], key[3]), entry.toString());
			}
		}
	}

	@Test
	void digestsAndMacsAgreeWithTheJdk() throws Exception
	{
		byte[] msg = data(1000);
		for (String alg : names("MessageDigest"))
		{
			MessageDigest csi = MessageDigest.getInstance(alg, CsiProvider.NAME);
			// Lengths around a 64-byte block: 55 is the most that fits with the padding byte and
			// 8-byte length in one block, 56 needs a second block, and 119 is 64 + 55; 0 is the
			// empty message.
			for (int n : new int[] {0, 1, 55, 56, 63, 64, 65, 119, 1000})
			{
				byte[] in = Arrays.copyOf(msg, n);
				// Known vector of the Null digest: the input itself.
				byte[] expected = alg.equals("Null") ? in : MessageDigest.getInstance(alg, "SUN").digest(in);
				// Half goes in through the array update and the rest byte by byte, so a partly
				// filled block must carry across both paths; for n = 65 that is 32 bytes, then 33
				// single bytes.
				csi.update(in, 0, n / 2);
				if (!alg.equals("Null"))
				{
					// The clone finishes the second half on its own, and csi must still hold only
					// the first half afterwards for the byte-by-byte loop below to give the same
					// digest.
					MessageDigest copy = (MessageDigest) csi.clone();
					copy.update(in, n / 2, n - n / 2);
					assertArrayEquals(expected, copy.digest(), alg + " clone, " + n + " bytes");
				}
				for (int i = n / 2; i < n; i++)
				{
					csi.update(in[i]);
				}
				// digest() resets the object, so the same csi instance starts clean for the next
				// length.
				assertArrayEquals(expected, csi.digest(), alg + ", " + n + " bytes");
			}
		}
		for (String alg : names("Mac"))
		{
			Mac csi = Mac.getInstance(alg, CSI);
			Mac jdk = Mac.getInstance(alg, "SunJCE");
			// HMAC hashes keys longer than the hash's block, 64 bytes for SHA-1, so 64 and 65 land
			// on either side of that rule for such a hash.
			for (int n : new int[] {1, 20, 64, 65, 100})
			{
				SecretKeySpec key = new SecretKeySpec(data(n), alg);
				// Each init starts a new MAC with the new key.
				csi.init(key);
				jdk.init(key);
				// The CSI gets the message in two updates of 10 and 990 bytes while the JDK gets
				// it in one doFinal call.
				csi.update(msg, 0, 10);
				csi.update(msg, 10, 990);
				byte[] expected = jdk.doFinal(msg);
				assertArrayEquals(expected, csi.doFinal(), alg + ", " + n + " byte key");
				// doFinal resets the Mac to its key, so a second doFinal over the whole message
				// must give the same value again.
				assertArrayEquals(expected, csi.doFinal(msg), alg + " after doFinal");
			}
			assertThrows(InvalidKeyException.class, () -> csi.init(null));
		}
		// The wrapper the PKCS#12 code uses, by the name it builds.
		SecretKeySpec key = new SecretKeySpec(data(20), "HmacSHA1");
		// The project's own Mac wrapper, fetched by the name it uses, is checked against SunJCE's
		// HmacSHA1 with the same 20-byte key.
		au.gov.briravik.clapi.crypto.mac.Mac mac = Providers.getMac("HMACwithSHA-1");
		mac.init(key);
		mac.update(msg);
		Mac jdk = Mac.getInstance("HmacSHA1", "SunJCE");
		jdk.init(key);
		assertArrayEquals(jdk.doFinal(msg), mac.doFinal());
	}

	@Test
	void blockCiphersAgreeWithTheJdkInCbcWithPkcs5Padding() throws Exception
	{
		byte[] msg = data(100);
		for (String alg : names("Cipher"))
		{
			// RSA is a public-key cipher and has its own test below.
			if (alg.equals("RSA"))
			{
				continue;
			}
			// TripleDES takes 24 bytes, three 8-byte DES keys; every other registered cipher gets
			// a 16-byte key.
			SecretKeySpec key = new SecretKeySpec(data(alg.equals("TripleDES") ? 24 : 16), alg);
			Cipher jdk = Cipher.getInstance(alg + "/CBC/PKCS5Padding", "SunJCE");
			Cipher csi = Cipher.getInstance(alg + "/CBC/PKCS5Padding", CSI);
			// The CSI's block size sets the IV length and the test lengths: for an 8-byte block n
			// runs through 0, 1, 7, 8, 9 and 29.
			int block = csi.getBlockSize();
			// RC2 with 40 effective key bits from its parameters, though the key is longer.
			AlgorithmParameterSpec params = alg.equals("RC2") ? new RC2ParameterSpec(40, data(8)) : new IvParameterSpec(data(block));
			// Kept after the loop: the last ciphertext, of 3 * block + 5 plain bytes, feeds the
			// error checks.
			byte[] encrypted = null;
			for (int n : new int[] {0, 1, block - 1, block, block + 1, 3 * block + 5})
			{
				byte[] plain = Arrays.copyOf(msg, n);
				jdk.init(Cipher.ENCRYPT_MODE, key, params);
				csi.init(Cipher.ENCRYPT_MODE, key, params);
				encrypted = jdk.doFinal(plain);
				// PKCS#5 padding always adds 1 to block bytes, so n = 8 with an 8-byte block gives
				// 16 bytes of ciphertext; the CSI output is split across update and doFinal and
				// joined by cat.
				assertArrayEquals(encrypted, cat(csi.update(plain, 0, n / 2), csi.doFinal(plain, n / 2, n - n / 2)), alg + ", " + n);
				assertArrayEquals(jdk.getIV(), csi.getIV());
				// Decrypting with the JDK's parameters, all input in update(): it must keep back the padded block.
				csi.init(Cipher.DECRYPT_MODE, key, jdk.getParameters());
				assertArrayEquals(plain, cat(csi.update(encrypted), csi.doFinal()), alg + ", " + n);
			}
			// After the loop both providers hold the IV of the last init, so their parameter
			// encodings must match byte for byte.
			assertArrayEquals(jdk.getParameters().getEncoded(), csi.getParameters().getEncoded(), alg);

			// Errors, reported as the JDK reports them.
			byte[] badPadding = encrypted.clone();
			// In CBC, flipping a byte of the second-to-last block flips the same byte of the last
			// plain block, here the final padding byte: with an 8-byte block and 29 plain bytes
			// the padding is three 0x03 bytes and the last becomes 0x83, more than a block, so
			// unpadding must fail.
			badPadding[badPadding.length - block - 1] ^= (byte) 0x80;
			// One byte short is no longer a whole number of blocks.
			byte[] truncated = Arrays.copyOf(encrypted, encrypted.length - 1);
			// The same checks run on the JDK as well, so a change in the JDK's exceptions shows up
			// here and not as a CSI failure.
			for (Cipher c : List.of(jdk, csi))
			{
				c.init(Cipher.DECRYPT_MODE, key, params);
				assertThrows(BadPaddingException.class, () -> c.doFinal(badPadding), alg);
				assertThrows(IllegalBlockSizeException.class, () -> c.doFinal(truncated), alg);
				// CBC decryption cannot start without an IV, and the JCA reports that from init as
				// InvalidKeyException.
				assertThrows(InvalidKeyException.class, () -> c.init(Cipher.DECRYPT_MODE, key), alg + " without IV");
				// A 4-byte key is rejected at init by every cipher this loop reaches.
				assertThrows(InvalidKeyException.class, () -> c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(data(4), alg), params));
			}
			// The CSI offers only PKCS5Padding and CBC for these ciphers; other paddings and modes
			// must fail at getInstance.
			assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance(alg + "/CBC/ISO10126Padding", CSI));
			assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance(alg + "/CFB/PKCS5Padding", CSI));
		}

		// 40-bit RC2, as in legacy PKCS#12 files: the CSI's default transformation (CBC, PKCS#7) against openssl.
		SecretKeySpec key = new SecretKeySpec(data(5), "RC2");
		RC2ParameterSpec spec = new RC2ParameterSpec(40, data(8));
		// The bare name takes the CSI's default mode and padding, so this also checks that the
		// default matches openssl's CBC with PKCS#7 padding.
		Cipher csi = Cipher.getInstance("RC2", CsiProvider.NAME);
		csi.init(Cipher.ENCRYPT_MODE, key, spec);
		File dir = Pki.dir("rc2");
		Files.write(new File(dir, "plain").toPath(), msg);
		// RC2 is found only in openssl's legacy provider, so both it and the default provider are
		// loaded; -a -A writes the ciphertext as base64 on one line.
		String openssl = Pki.run(dir, "openssl", "enc", "-rc2-40-cbc", "-provider", "legacy", "-provider", "default", "-A",
			"-a", "-in", "plain", "-K", HexFormat.of().formatHex(key.getEncoded()), "-iv", HexFormat.of().formatHex(spec.getIV()));
		// trim drops the newline openssl writes after the base64 text.
		assertArrayEquals(Base64.getDecoder().decode(openssl.trim()), csi.doFinal(msg));
	}

	@Test
	void rsaCipherWrapsAndEncryptsLikeTheJdk() throws Exception
	{
		PublicKey pub = RSA.getPublic();
		PrivateKey priv = RSA.getPrivate();
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		Cipher csi = Cipher.getInstance("RSA/ECB/PKCS1Padding", CSI);
		// Both a 16-byte AES key and a 24-byte DESede key are wrapped each way, the CSI wrapping
		// for the JDK and the JDK wrapping for the CSI.
		for (SecretKey key : List.of(new SecretKeySpec(data(16), "AES"), new SecretKeySpec(data(24), "DESede")))
		{
			csi.init(Cipher.WRAP_MODE, pub);
			jdk.init(Cipher.UNWRAP_MODE, priv);
			assertArrayEquals(key.getEncoded(), jdk.unwrap(csi.wrap(key), key.getAlgorithm(), Cipher.SECRET_KEY).getEncoded());
			jdk.init(Cipher.WRAP_MODE, pub);
			csi.init(Cipher.UNWRAP_MODE, priv);
			Key unwrapped = csi.unwrap(jdk.wrap(key), key.getAlgorithm(), Cipher.SECRET_KEY);
			assertArrayEquals(key.getEncoded(), unwrapped.getEncoded(), key.getAlgorithm());
		}
		// 117 bytes is the most PKCS#1 v1.5 padding allows under a 1024-bit modulus: 128 bytes
		// less 11 of padding; data(118) below is one byte over.
		byte[] msg = data(117);
		csi.init(Cipher.ENCRYPT_MODE, pub);
		jdk.init(Cipher.DECRYPT_MODE, priv);
		assertArrayEquals(msg, jdk.doFinal(csi.doFinal(msg)));
		// A seeded random for the JDK's padding makes this ciphertext the same on every run.
		jdk.init(Cipher.ENCRYPT_MODE, pub, seeded(3));
		byte[] encrypted = jdk.doFinal(msg);
		csi.init(Cipher.DECRYPT_MODE, priv);
		assertArrayEquals(msg, csi.doFinal(encrypted));

		// Errors: the wrong private key, too much data, an unknown padding.
		PrivateKey other = jdkPair("RSA", 4).getPrivate();
		csi.init(Cipher.DECRYPT_MODE, other);
		// Under the wrong key the decrypted block has no valid PKCS#1 structure, which Cipher
		// reports as BadPaddingException.
		assertThrows(BadPaddingException.class, () -> csi.doFinal(encrypted));
		csi.init(Cipher.UNWRAP_MODE, other);
		// unwrap reports the same failure as InvalidKeyException, as the JCA's unwrap declares.
		assertThrows(InvalidKeyException.class, () -> csi.unwrap(encrypted, "AES", Cipher.SECRET_KEY));
		csi.init(Cipher.ENCRYPT_MODE, pub);
		assertThrows(IllegalBlockSizeException.class, () -> csi.doFinal(data(118)));
		assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", CSI));
	}

	@Test
	void signaturesMatchTheJdkAndVerifyBothWays() throws Exception
	{
		// CSI names mapped to the JDK's; a registered signature missing from this map has no JDK
		// counterpart and fails the test.
		Map<String, String> jdkNames = Map.of("RSAwithSHA1", "SHA1withRSA", "RSAwithSHA256", "SHA256withRSA",
			"RSAwithMD5", "MD5withRSA", "RSAwithNULL", "NONEwithRSA", "DSAwithSHA1", "SHA1withDSA");
		// Over 20 bytes, so that RSAwithNULL signs it as it is, like NONEwithRSA.
		byte[] msg = data(50);
		byte[] tampered = msg.clone();
		tampered[7] ^= 1;
		// An EC key, made by the default provider, which no RSA or DSA signature can accept.
		PrivateKey ecKey = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
		for (String alg : names("Signature"))
		{
			KeyPair pair = alg.startsWith("DSA") ? DSA : RSA;
			Signature jdk = Signature.getInstance(jdkNames.get(alg));
			Signature csi = Providers.getSignature(alg);
			csi.initSign(pair.getPrivate());
			csi.update(msg);
			byte[] mine = csi.sign();
			jdk.initVerify(pair.getPublic());
			jdk.update(msg);
			assertTrue(jdk.verify(mine), alg + " verified by the JDK");
			jdk.initSign(pair.getPrivate());
			jdk.update(msg);
			byte[] theirs = jdk.sign();
			// PKCS#1 v1.5 RSA signatures have no random part, so both providers must produce the
			// same bytes; DSA uses a fresh random k each time, so it is only verified across.
			if (alg.startsWith("RSA"))
			{
				assertArrayEquals(theirs, mine, alg);
			}
			csi.initVerify(pair.getPublic());
			csi.update(msg);
			assertTrue(csi.verify(theirs), alg + " of the JDK");
			// verify resets the object to the same public key, so this call checks the tampered
			// message alone against the JDK's signature.
			csi.update(tampered);
			assertFalse(csi.verify(theirs), alg + " of other data");
			assertThrows(InvalidKeyException.class, () -> csi.initSign(ecKey));
		}
	}

	@Test
	void keyFactoriesReadAndWriteTheJdksKeys() throws Exception
	{
		for (String alg : names("KeyFactory"))
		{
			// Any name other than RSA is treated as DSA, with DSA's key pair and specification
			// classes.
			boolean rsa = alg.equals("RSA");
			KeyPair pair = rsa ? RSA : DSA;
			KeyFactory csi = Providers.getKeyFactory(alg);
			KeyFactory jdk = KeyFactory.getInstance(alg);
			Class<? extends KeySpec> pubSpec = rsa ? RSAPublicKeySpec.class : DSAPublicKeySpec.class;
			Class<? extends KeySpec> privSpec = rsa ? RSAPrivateCrtKeySpec.class : DSAPrivateKeySpec.class;
			// One public key is read from the X.509 encoding and one from the JDK's specification;
			// both must encode as the original and give the original back through the CSI's
			// specification.
			List<PublicKey> pubs = List.of(csi.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded())),
				csi.generatePublic(jdk.getKeySpec(pair.getPublic(), pubSpec)));
			for (PublicKey pub : pubs)
			{
				assertArrayEquals(pair.getPublic().getEncoded(), pub.getEncoded(), alg);
				assertEquals(pair.getPublic(), jdk.generatePublic(csi.getKeySpec(pub, pubSpec)), alg);
			}
			// Private keys are read from PKCS#8 and from the JDK's specification, then compared as
			// JDK keys after going back through PKCS#8 and through the CSI's specification.
			List<PrivateKey> privs = List.of(csi.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded())),
				csi.generatePrivate(jdk.getKeySpec(pair.getPrivate(), privSpec)));
			for (PrivateKey priv : privs)
			{
				assertEquals(pair.getPrivate(), jdk.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded())), alg);
				assertEquals(pair.getPrivate(), jdk.generatePrivate(csi.getKeySpec(priv, privSpec)), alg);
			}
			// A private key specification where a public one belongs, and for RSA a DSA key.
			assertThrows(InvalidKeySpecException.class, () -> csi.generatePublic(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded())));
			// A public key's specification where a private one is asked for.
			assertThrows(InvalidKeySpecException.class, () -> csi.generatePrivate(jdk.getKeySpec(pair.getPublic(), pubSpec)));
		}
		// The key algorithm's name stands for the PKCS#1 rsaEncryption OID.
		assertEquals(Oids.rsaEncryption, Oids.getOIDMapping("RSA"));
		KeyFactory csi = Providers.getKeyFactory("RSA");
		// DSA's X.509 and PKCS#8 encodings carry the DSA OID, so the RSA factory must refuse them.
		assertThrows(InvalidKeySpecException.class, () -> csi.generatePublic(new X509EncodedKeySpec(DSA.getPublic().getEncoded())));
		assertThrows(InvalidKeySpecException.class, () -> csi.generatePrivate(new PKCS8EncodedKeySpec(DSA.getPrivate().getEncoded())));
	}

	@Test
	@Timeout(120) // DSA parameter generation must end
	void generatedKeyPairsWorkInTheJdk() throws Exception
	{
		for (String alg : names("KeyPairGenerator"))
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance(alg, CSI);
			// 1024 bits for both RSA and DSA.
			generator.initialize(1024);
			KeyPair pair = generator.generateKeyPair();
			KeyFactory jdk = KeyFactory.getInstance(alg);
			PublicKey pub = jdk.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
			PrivateKey priv = jdk.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));
			byte[] msg = data(30);
			// The algorithm name completes SHA1withRSA or SHA1withDSA, which the CSI must also
			// register.
			Signature jdkSig = Signature.getInstance("SHA1with" + alg);
			Signature csiSig = Signature.getInstance("SHA1with" + alg, CSI);
			jdkSig.initSign(priv);
			jdkSig.update(msg);
			csiSig.initVerify(pair.getPublic());
			csiSig.update(msg);
			assertTrue(csiSig.verify(jdkSig.sign()), alg);
			csiSig.initSign(pair.getPrivate());
			csiSig.update(msg);
			jdkSig.initVerify(pub);
			jdkSig.update(msg);
			assertTrue(jdkSig.verify(csiSig.sign()), alg);
			if (alg.equals("DSA"))
			{
				DSAParams params = ((DSAPublicKey) pub).getParams();
				BigInteger p = params.getP();
				BigInteger q = params.getQ();
				// DSA's rules for these sizes: p of 1024 bits, a prime q of 160 bits dividing p -
				// 1, and g of order dividing q, so g to the power q is 1 mod p;
				// isProbablePrime(64) errs with odds at most 2^-64.
				assertEquals(1024, p.bitLength());
				assertEquals(160, q.bitLength());
				assertTrue(p.isProbablePrime(64) && q.isProbablePrime(64));
				assertEquals(BigInteger.ZERO, p.subtract(BigInteger.ONE).mod(q));
				assertEquals(BigInteger.ONE, params.getG().modPow(q, p));
			}
			// 100 bits is below what either generator accepts.
			assertThrows(InvalidParameterException.class, () -> generator.initialize(100));
		}
	}

	@Test
	void keyGeneratorsAndSecretKeyFactoriesMakeKeysTheJdkAccepts() throws Exception
	{
		byte[] msg = data(40);
		for (String alg : names("KeyGenerator"))
		{
			boolean des = alg.equals("TripleDES");
			KeyGenerator csi = KeyGenerator.getInstance(alg, CSI);
			KeyGenerator jdk = KeyGenerator.getInstance(alg, "SunJCE");
			// 168 bits is three DES keys of 56 effective bits each, 24 bytes with parity; the
			// others take 128 bits.
			csi.init(des ? 168 : 128);
			jdk.init(des ? 168 : 128);
			SecretKey key = csi.generateKey();
			byte[] bytes = key.getEncoded();
			assertEquals(jdk.generateKey().getEncoded().length, bytes.length, alg);
			// Two generated keys must differ, which a generator stuck on one seed would fail.
			assertFalse(Arrays.equals(bytes, csi.generateKey().getEncoded()));
			if (des)
			{
				// Each byte of a DES key has odd parity in its low bit.
				assertTrue(DESedeKeySpec.isParityAdjusted(bytes, 0));
			}
			// The JDK decrypts what the CSI encrypts with the key.
			Cipher c = Cipher.getInstance(alg, CSI);
			c.init(Cipher.ENCRYPT_MODE, key);
			Cipher d = Cipher.getInstance(alg + "/CBC/PKCS5Padding", "SunJCE");
			d.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes, alg), new IvParameterSpec(c.getIV()));
			assertArrayEquals(msg, d.doFinal(c.doFinal(msg)));
			assertThrows(InvalidParameterException.class, () -> csi.init(100));
		}
		for (String alg : names("SecretKeyFactory"))
		{
			SecretKeyFactory csi = SecretKeyFactory.getInstance(alg, CSI);
			byte[] raw = data(alg.equals("TripleDES") ? 24 : 16);
			// Raw bytes in a SecretKeySpec must come back unchanged, both as the key and as its
			// specification.
			SecretKey key = csi.generateSecret(new SecretKeySpec(raw, alg));
			assertArrayEquals(raw, key.getEncoded(), alg);
			assertArrayEquals(raw, ((SecretKeySpec) csi.getKeySpec(key, SecretKeySpec.class)).getEncoded(), alg);
			if (alg.equals("TripleDES"))
			{
				// Longer key material is cut to 24 bytes; the JDK's name for the algorithm is understood.
				assertArrayEquals(raw, csi.generateSecret(new SecretKeySpec(Arrays.copyOf(raw, 30), "DESede")).getEncoded());
			}
			// A key for another algorithm, and a specification class other than SecretKeySpec, are
			// both refused.
			assertThrows(InvalidKeySpecException.class, () -> csi.generateSecret(new SecretKeySpec(raw, "Blowfish")));
			assertThrows(InvalidKeySpecException.class, () -> csi.generateSecret(new DESedeKeySpec(data(24))));
		}
	}

	@Test
	void algorithmParametersEncodeAndDecodeLikeTheJdk() throws Exception
	{
		// CSI names mapped to the JDK's; both 3DES/CBC and IV are checked against JDK parameters
		// that carry only an IV.
		Map<String, String> jdkNames = Map.of("3DES/CBC", "DESede", "AES", "AES", "IV", "AES", "RC2", "RC2", "DSA", "DSA",
			"PBE", "PBE");
		DSAParams dsa = ((DSAPublicKey) DSA.getPublic()).getParams();
		Map<String, AlgorithmParameterSpec> specs = Map.of("3DES/CBC", new IvParameterSpec(data(8)),
			"AES", new IvParameterSpec(data(16)), "IV", new IvParameterSpec(data(16)),
			"RC2", new RC2ParameterSpec(40, data(8)), "DSA", new DSAParameterSpec(dsa.getP(), dsa.getQ(), dsa.getG()),
			"PBE", new PBEParameterSpec(data(8), 2048));
		for (String alg : names("AlgorithmParameters"))
		{
			AlgorithmParameterSpec spec = specs.get(alg);
			AlgorithmParameters jdk = AlgorithmParameters.getInstance(jdkNames.get(alg));
			jdk.init(spec);
			AlgorithmParameters csi = Providers.getAlgorithmParameters(alg);
			csi.init(spec);
			assertArrayEquals(jdk.getEncoded(), csi.getEncoded(), alg);
			AlgorithmParameters decoded = Providers.getAlgorithmParameters(alg);
			// The JDK's encoding is decoded by the CSI, read back as a specification and handed to
			// the JDK again; the round trip must give the same bytes.
			decoded.init(jdk.getEncoded());
			AlgorithmParameters again = AlgorithmParameters.getInstance(jdkNames.get(alg));
			again.init(decoded.getParameterSpec(spec.getClass()));
			assertArrayEquals(jdk.getEncoded(), again.getEncoded(), alg);
			AlgorithmParameters wrong = Providers.getAlgorithmParameters(alg);
			// A GCM specification belongs to none of these algorithms.
			assertThrows(InvalidParameterSpecException.class, () -> wrong.init(new GCMParameterSpec(128, data(12))), alg);
			// Bytes that do not decode as the parameter encoding must give IOException.
			assertThrows(IOException.class, () -> wrong.init(new byte[] {0x30, 0x05, 0x04}), alg);
		}
	}

	@Test
	void secureRandomYieldsBytesWithoutADisplay() throws Exception
	{
		// The static block set java.awt.headless, so any attempt by the PRNG to open a window
		// would fail here.
		assertTrue(GraphicsEnvironment.isHeadless());
		for (String alg : names("SecureRandom"))
		{
			SecureRandom random = SecureRandom.getInstance(alg, CsiProvider.NAME);
			byte[] first = new byte[32];
			byte[] second = new byte[32];
			random.nextBytes(first);
			random.nextBytes(second);
			// Two draws of 32 bytes must differ and not be all zeros; generateSeed must return
			// exactly the number of bytes asked for.
			assertFalse(Arrays.equals(first, second));
			assertFalse(Arrays.equals(first, new byte[32]));
			assertEquals(16, random.generateSeed(16).length);
		}
		byte[] other = new byte[32];
		// The project's default SecureRandom, reached through Providers, must also produce bytes
		// without a display.
		Providers.getSecureRandom().nextBytes(other);
		assertFalse(Arrays.equals(other, new byte[32]));
	}

	// The algorithm names registered for a service type.
	private static TreeSet<String> names(String type)
	{
		// A TreeSet sorts the names, so loops run in the same order each time, and keeps each name
		// once.
		TreeSet<String> names = new TreeSet<>();
		for (Provider.Service service : CSI.getServices())
		{
			if (service.getType().equals(type))
			{
				names.add(service.getAlgorithm());
			}
		}
		// An empty set fails the calling test, so a service type the provider stops registering is
		// noticed.
		assertFalse(names.isEmpty(), type);
		return names;
	}

	private static byte[] data(int length)
	{
		byte[] data = new byte[length];
		// Seeding with the length gives the same bytes for the same length on every run, but
		// data(16) is not a prefix of data(24); prefixes come from Arrays.copyOf(msg, n).
		new Random(length).nextBytes(data);
		return data;
	}

	// a then b; Cipher.update() gives null for no output.
	private static byte[] cat(byte[] a, byte[] b)
	{
		// Only a may be null; b comes from doFinal, which returns an array even when it is empty.
		a = (a == null) ? new byte[0] : a;
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	private static SecureRandom seeded(int seed)
	{
		try
		{
			// SUN's SHA1PRNG seeded before its first output gives the same stream each run.
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			random.setSeed(seed);
			return random;
		}
		catch (Exception e)
		{
			// Checked exceptions become AssertionError, so the helper can be used in static field
			// initialisers.
			throw new AssertionError(e);
		}
	}

	// A 1024-bit JDK key pair, the same on every run.
	private static KeyPair jdkPair(String alg, int seed)
	{
		try
		{
			// SunRsaSign generates RSA pairs and SUN generates DSA pairs.
			KeyPairGenerator generator = KeyPairGenerator.getInstance(alg, alg.equals("RSA") ? "SunRsaSign" : "SUN");
			generator.initialize(1024, seeded(seed));
			return generator.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
