/*
 * Abstract signature engine plugged in through the JCA SignatureSpi contract. Update calls feed a
 * MessageDigest and, for a NonRepudiationParameterSpec, also a copy of the raw data; engineSign
 * turns the digest into a signature through the token layer, and engineVerify checks RSA or DSA
 * signatures itself with BigInteger arithmetic. When an AttributesParameterSpec is set, signing
 * covers the encoded signed attributes, which are given the message digest and a UTC signing time.
 * Parameters must be set before the first update, and once the token has been called the engine
 * clears digest, parameters and recorded data through resetSignature. Subclasses supply the digest
 * through the constructor and its OID through getDigestOid.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.AbstractTime;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.UtcTime;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.certs.Time;
import au.gov.briravik.clapi.common.Attribute;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.packaging.cms.full.AttributesParameterSpec;
import au.gov.briravik.clapi.packaging.xml.signature.MultiDocumentParameterSpec;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Providers;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.CsiPreferences;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;

abstract class CsiSignatureSpi extends SignatureSpi
{
	/* The message digest that is used for computing the hash val calculated across the message. */
	private MessageDigest m_messageDigest = null;

	/**
	 * Signed attributes to embed; when set with non-null attributes, engineSign signs the digest
	 * of the encoded attribute set instead of the raw message digest.
	 */
	private AttributesParameterSpec m_signingParams = null;

	private PrivateKey m_signingPrivateKey = null;
	private PublicKey m_publicKey = null;

	/**
	 * Copy of every byte passed to update, collected only while non-null, which engineSetParameter
	 * arranges for a NonRepudiationParameterSpec; it is the content shown in the confirmation
	 * dialog.
	 */
	private ByteArray m_nonRepudiationData = null;

	/**
	 * Set by the first update call; once true, engineSetParameter rejects MimeTyped specs because
	 * earlier bytes would be missing from the recorded data. Cleared again by resetSignature.
	 */
	private boolean m_isUpdateStarted = false;

	/**
	 * Non-null marks a non-repudiation signature: it turns on user confirmation and is passed to
	 * the token as the non-repudiation flag. Holds either a NonRepudiationParameterSpec or a
	 * MultiDocumentParameterSpec.
	 */
	private MimeTyped m_nonRepudiationParams = null;
	
	/**
	 * The digest must be non-null, since resetSignature immediately calls reset on it; that reset
	 * also discards any bytes already fed to the supplied digest.
	 */
	protected CsiSignatureSpi(MessageDigest messageDigest)
	{
		m_messageDigest = messageDigest;

		/* Clear the params. */
		resetSignature();
		
		// appRandom is reseeded later by engineInitSign when the caller supplies its own
		// SecureRandom.
		appRandom = Providers.getSecureRandom();
	}

	private void updateNonRepudiationData(byte newByte)
	{
		m_nonRepudiationData = appendData(m_nonRepudiationData, newByte);
	}

	private void updateNonRepudiationData(final byte[] inBuf,
										  final int offset,
										  final int len)
	{
		m_nonRepudiationData = appendData(m_nonRepudiationData, inBuf, offset, len);
	}

	/**
	 * Appends len bytes of inBuf from offset, creating a 2048-byte buffer when intoBuf is null,
	 * and returns the buffer to keep, which may be a new object, so callers must store the result.
	 * Example: with 2000 bytes used of 2048 allocated, appending 100 gives a total of 2100, so a
	 * 3360-byte buffer (2100 × 1.6) receives the old 2000 bytes and then the new 100.
	 */
	private ByteArray appendData(ByteArray intoBuf, final byte[] inBuf, final int offset, final int len)
	{
		ByteArray atemp = null;
		if (intoBuf == null)
		{
			intoBuf = new ByteArray(2048);
		}
		int total = intoBuf.length() + len;
		// Growth happens only when the total exceeds capacity; a total exactly equal to the
		// allocated length still fits in place.
		if (total > intoBuf.allocatedLength())
		{
			/* OK, have to get bigger buffer. */
			/* Grow it by a bigger percentage than the amount required. */
			int newLength = (int)(total * 1.6);
			atemp = new ByteArray(newLength);
			atemp.append(intoBuf.getBytes(), 0, intoBuf.length());
			atemp.append(inBuf, offset, len);
		}
		else
		{
			atemp = intoBuf;
			atemp.append(inBuf, offset, len);
		}

		return atemp;
	}

	/**
	 * Single-byte form of the same growth rule: with 2048 of 2048 bytes used, the total of 2049
	 * leads to a new buffer of 3278 bytes, since the cast truncates 3278.4.
	 */
	private ByteArray appendData(ByteArray intoBuf, final byte inByte)
	{
		ByteArray temp = null;
		if (intoBuf == null)
		{
			intoBuf = new ByteArray(2048);
		}

		int total = intoBuf.length() + 1;
		if (total > intoBuf.allocatedLength())
		{
			/* OK, have to get bigger buffer. */
			/* Grow it by a bigger percentage than the amount required. */
			int newLength = (int)(total * 1.6);
			temp = new ByteArray(newLength);
			temp.append(intoBuf.getBytes());
			temp.append(inByte);
		}
		else
		{
			temp = intoBuf;
			temp.append(inByte);
		}

		return temp;
	}

	/**
	 * Returns the engine to its just-constructed state except for the keys, which stay set, so the
	 * same engine can sign or verify again without being re-initialised.
	 */
	private void resetSignature()
	{
		m_messageDigest.reset();
		m_signingParams = null;
		m_nonRepudiationData = null;
		m_nonRepudiationParams = null;
		m_isUpdateStarted = false;
	}

	/**
	 * Accepts only keys that Providers.requireRsaOrDsa allows. The key is not used until
	 * engineSign, where a CsiPrivateKey is routed to its associated certificate.
	 */
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		if (privateKey == null)
		{
			throw new InvalidKeyException("The privateKey variable is null.");
		}
		
		try
		{
			Providers.requireRsaOrDsa(privateKey);
		}
		catch(UnsupportedAlgorithmException e)
		{
			/* Report an unsupported key as an InvalidKeyException. */
			throw new InvalidKeyException(e.getMessage());
		}
		
		m_signingPrivateKey = privateKey;
	}

	/**
	 * The key is validated first, so an invalid key leaves appRandom untouched. A null random
	 * fails with a NullPointerException after the key has already been stored.
	 */
	protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException
	{
		engineInitSign(privateKey);
		
		// 128 bytes drawn from the caller's generator are passed to appRandom's setSeed; appRandom
		// itself is not replaced.
		byte[] seed = new byte[128];
		random.nextBytes(seed);
		appRandom.setSeed(seed);
	}
	/**
	 * Stores the key checked by engineVerify. Setting it also makes isForcedSignatureOnDevice
	 * return false from then on, because that method only inspects the signing key while no public
	 * key is held.
	 */
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		if (publicKey == null)
		{
			throw new InvalidKeyException("The publicKey variable is null.");
		}

		try
		{
			Providers.requireRsaOrDsa(publicKey);
		}
		catch(UnsupportedAlgorithmException e)
		{
			/* Report an unsupported key as an InvalidKeyException. */
			throw new InvalidKeyException(e.getMessage());
		}
		
		m_publicKey = publicKey;
	}

	/**
	 * MimeTyped specs select non-repudiation signing and must come before any update.
	 * AttributesParameterSpec selects signed attributes. Any other spec, including null, is
	 * ignored without error.
	 */
	protected void engineSetParameter(AlgorithmParameterSpec params)
	{
		if (params instanceof MimeTyped)
		{
			if (m_isUpdateStarted)
			{
				throw new IllegalStateException("Cannot set the NonRepudiationParameterSpec after calling update methods.");
			}

			// Allocating the buffer here is what makes engineUpdate start recording data.
			// MultiDocumentParameterSpec carries its own documents, so nothing is recorded for it.
			if (params instanceof NonRepudiationParameterSpec)
			{
				/* Setup the byte array to hold data to sign (wyswiwys). */
				m_nonRepudiationData = new ByteArray(2048);
			}
			else if (params instanceof MultiDocumentParameterSpec)
			{
				/* Take no action here. This type of spec manages its own data. */
			}
			else
			{
				throw new IllegalArgumentException("An invalid parameter spec was passed to the CSI Signature.");
			}
			m_nonRepudiationParams = (MimeTyped)params; 
		}
		else if (params instanceof AttributesParameterSpec)
		{
			// Stored by reference; engineSign modifies its attributes in place, replacing the
			// messageDigest attribute and adding a signing time.
			m_signingParams = (AttributesParameterSpec) params;
		}
	}
	
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
		throw new UnsupportedOperationException("This method has been deprecated in Java and is not supported in this api. " +
			"Please use the method setParameter(AlgorithmParameterSpec params) instead.");
	}
	
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{
		throw new UnsupportedOperationException("This method has been deprecated in Java and is not supported in this api.");
	}
	
	/**
	 * Steps: require a signing key, compute the digest, optionally fold it into signed attributes
	 * and digest again, run user confirmation for non-repudiation, and sign the final digest
	 * through the token layer. For a CsiPrivateKey, the new signature is then verified against the
	 * certificate's public key before it is returned.
	 */
	protected byte[] engineSign() throws SignatureException
	{
		if (m_signingPrivateKey == null)
		{
			throw new SignatureException("The signature engine has not been initialised for signing.");
		}
		
		// Captured up front because the finally block below calls resetSignature, which clears
		// m_nonRepudiationParams before the flag is needed again to record the last used
		// certificate.
		final boolean isNonRepudiation = m_nonRepudiationParams != null;
		
		CsiCertificate csiCert = null;
		
		/* If the private key is a CsiPrivateKey, signing uses its associated certificate. */
		if (m_signingPrivateKey instanceof CsiPrivateKey)
		{
			// A non-null certificate routes signing to AllTokens and also triggers the self-check
			// after signing; plain private keys skip both.
			csiCert = ((CsiPrivateKey)m_signingPrivateKey).getAssociatedCertificate();
		}
		
		/* Calculate the merged digest. The digest can only be computed once, 
		 * so the result is stored in a variable. */
		ByteArray mergedDigest = new ByteArray(m_messageDigest.digest());

		try
		{
			// With signed attributes, the signed value is the digest of the encoded attribute set,
			// not of the message. The message digest becomes the messageDigest attribute, so the
			// attribute set is still tied to the content.
			if ((m_signingParams != null) && (m_signingParams.attributes != null))
			{
				final Attribute messageDigestAttribute = new Attribute(Oids.messageDigest,
																	   new OctetString(mergedDigest));

				final Attributes attributes = m_signingParams.attributes;
				
				/* Remove and add in this messageDigest to cater for the calulated digest. */
				attributes.removeAttribute(Oids.messageDigest);
				// Because the old attribute is removed first, only one messageDigest attribute
				// remains, even when the caller already supplied one or the spec is reused.
				attributes.addAttribute(messageDigestAttribute);

				/* Set the signingTime value here. */
				final Choice theSigningTime=  new Time();
				final AbstractTime theTime = new UtcTime();
				// A UTC calendar at the current instant is stored as a UtcTime inside the Time
				// choice.
				final Calendar currentCalendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
				theTime.setValue(currentCalendar);
				theSigningTime.replaceChoice(theTime);
				
				final Attribute signingTimeAttribute = new Attribute(Oids.signingTime, theSigningTime);
				
				/* Add the signing time. */
				attributes.addAttribute(signingTimeAttribute);

				/* reset the mergedDigest value as it is used to sign. */
				m_messageDigest.reset();
				// The digest was reset just above, so only the encoded attributes feed this second
				// hash.
				m_messageDigest.update(attributes.encode().getBytes());

				// mergedDigest now holds the attributes hash. It is both what the token signs and
				// what the later self-check compares against.
				mergedDigest = new ByteArray(m_messageDigest.digest());
			}
		}
		catch (IOException e)
		{
			String errMsg = "CsiSignatureSpi.engineSign() - Failed while signing Attributes: " + e.getMessage();
			Logs.log(CsiLogCategory.SECURITY, errMsg, e);
			throw new SignatureException(errMsg);
		}
		catch (CoderException e)
		{
			String errMsg = "CsiSignatureSpi.engineSign() - Failed while signing Attributes: " + e.getMessage();
			Logs.log(CsiLogCategory.SECURITY, errMsg, e);
			throw new SignatureException(errMsg);
		}
		
		/* Reset the message digest before signing. */
		m_messageDigest.reset();
		
		/* Do wysiwys if necessary. */
		if (isNonRepudiation)
		{
			// Confirmation happens after the digest is final but before the token is asked to
			// sign, so a cancel throws UserCancelledSignatureException and no signature is
			// produced.
			if (!doesWysiwysInDriver())
			{
				performWysiwys();
			}
		}
		
		final AllTokens allTokens = AllTokens.getInstance();
		
		ByteArray signature = null;
		
		try
		{
			// Certificate-backed keys go to AllTokens with the certificate; other keys go directly
			// to CertificateTokenManager. Both receive the subclass's digest OID and the
			// non-repudiation flag.
			if (csiCert != null)
			{
				signature = allTokens.signDigest(csiCert, getDigestOid(), mergedDigest, isNonRepudiation);
			}
			else
			{
				/* The private key is a normal private key. */
				signature = CertificateTokenManager.signDigest(m_signingPrivateKey,
						 															  getDigestOid(),
						 															  mergedDigest,
						 															  isNonRepudiation);
			}
		}
		catch(TokenStoreException e)
		{
			final String errMsg = "The private key could not be accessed on the token. " +
				"The orginating error is " + e.toString();
			Logs.log(CsiLogCategory.SECURITY, errMsg, e);
			throw new SignatureException(errMsg);
		}
		finally
		{
			// Runs whether signing succeeded or threw, so parameters, recorded data and digest
			// state do not carry over into the next use of the engine; the keys are kept.
			resetSignature();
		}

		// A null signature returned without an exception is reported as a key access failure and
		// logged under KEY_ACCESS.
		if (signature == null)
		{
			String errMsg = "The private key could not be accessed. This is likely because the user cancelled out of entering their password.";
			Logs.log(CsiLogCategory.KEY_ACCESS, errMsg);
			throw new SignatureException(errMsg);
		}
		else
		{
			if (csiCert != null)
			{
				final PublicKey publicKey = csiCert.getPublicKey();

				boolean sigVerifies = false;
				
				// The certificate key's algorithm picks the check. Any algorithm other than RSA or
				// DSA raises UnsupportedAlgorithmException, after the token has already signed.
				if (publicKey.getAlgorithm().equalsIgnoreCase("RSA"))
				{
					sigVerifies = verifyRsaSignature(mergedDigest, signature, publicKey);
				}
				else if (publicKey.getAlgorithm().equalsIgnoreCase("DSA"))
				{
					sigVerifies = verifyDsaSignature(mergedDigest, signature, publicKey);
				}
				else
				{
					String errMsg = "An unsupported signing algoritm was found when attempting to verifiy a newly created signature. " +
						"The unsupported algorithm is " + csiCert.getPublicKey().getAlgorithm();
					Logs.log(CsiLogCategory.SECURITY, errMsg);
					throw new UnsupportedAlgorithmException(errMsg);
				}
				
				if (sigVerifies)
				{
					final CsiPreferences csiPreferences = CsiPreferences.getInstance();
					// Only a signature that verifies against the certificate is remembered as the
					// last used certificate, together with the non-repudiation flag.
					csiPreferences.setLastUsedCertificate(csiCert, isNonRepudiation);
				}
				else
				{
					final String errMsg = "The signature returned from the token does not validate when compared with the calculated digest.";
					Logs.log(CsiLogCategory.SIGNATURE_VERIFICATION, errMsg);
					throw new SignatureException(errMsg);
				}
			}
		}

		return signature.toBytes();
	}

	/**
	 * Marks updates as started, copies the byte into the recorded data when recording is on, and
	 * always feeds it to the digest.
	 */
	protected void engineUpdate(byte b) throws SignatureException
	{
		m_isUpdateStarted = true;
		if (m_nonRepudiationData != null)
		{
			updateNonRepudiationData(b);
		}
		m_messageDigest.update(b);
	}

	/**
	 * Same as the single-byte form for a slice of b; off and len go unchanged to both the recorded
	 * data and the digest.
	 */
	protected void engineUpdate(final byte[] b, final int off, final int len) throws SignatureException
	{
		m_isUpdateStarted = true;
		if (m_nonRepudiationData != null)
		{
			updateNonRepudiationData(b, off, len);
		}
		
		m_messageDigest.update(b, off, len);
	}

	/**
	 * Verifies a signure.
	 * 
	 * @param sigBytes - the Dsa or Rsa signature to verify.
	 * @return - true if the signature verifies successfully; otherwise false.
	 * @throws SignatureException - if there is something wrong with the signature input.
	 */
	protected boolean engineVerify(final byte[] sigBytes) throws SignatureException
	{
		// Verification uses only the digest of the bytes passed to update. MessageDigest.digest
		// also resets the digest, so the engine is ready for the next message without calling
		// resetSignature.
		ByteArray signature = null;
		boolean result = false;

		if (m_publicKey == null)
		{
			throw new SignatureException("The signature engine has not been initialised for verify.");
		}
		
		/* First, need to calculate the digest. */
		final ByteArray digest = new ByteArray(m_messageDigest.digest());
		signature = new ByteArray(sigBytes);
		
		// A key algorithm other than RSA or DSA leaves result false rather than throwing.
		if (m_publicKey.getAlgorithm().equalsIgnoreCase("RSA"))
		{
			result = verifyRsaSignature(digest, signature, m_publicKey);
		}
		else if (m_publicKey.getAlgorithm().equalsIgnoreCase("DSA"))
		{
			result = verifyDsaSignature(digest, signature, m_publicKey);
		}
		
		return result;
	}
	
	/**
	 * Identifies the subclass's digest algorithm. It is passed to the token when signing and used
	 * to rebuild the expected PKCS#1 data when verifying RSA.
	 */
	protected abstract DigestOid getDigestOid();
	
	/**
	 * Shows the content in a SigningConfirmationDialog and reads its signed flag; any unconfirmed
	 * document aborts the signature. It resets the engine itself before throwing, because
	 * engineSign calls it outside the try whose finally would otherwise do so.
	 */
	private void performWysiwys() throws UserCancelledSignatureException
	{
		boolean isWysiwysSuccess = false;
		
		/* The WYSIWYS needs to be performed. */
		if (!(m_nonRepudiationParams instanceof NonRepudiationParameterSpec))
		{
			/* Get data from within spec object. */
			if (m_nonRepudiationParams instanceof MultiDocumentParameterSpec)
			{
				ByteArray[] contentsToSave = ((MultiDocumentParameterSpec)m_nonRepudiationParams).getDocuments();
				// Dialogs appear in document order, and the loop stops at the first one not
				// confirmed. An empty document array leaves the flag false, so it is treated as a
				// cancel.
				for (int i = 0; i < contentsToSave.length; i++)
				{
					final SigningConfirmationDialog wysiwysDlg = new SigningConfirmationDialog(contentsToSave[i].getDefensiveBytes(),
															  m_nonRepudiationParams.getMimeType());
					isWysiwysSuccess = wysiwysDlg.signed;
					if (!isWysiwysSuccess)
					{
						break;
					}
				}
			}
			else
			{
				throw new IllegalStateException("The CsiSignatureSpi does not contain the correct AlgorithmParameterSpec.");
			}
		}
		else
		{
			/* Get data from within this signaturespi. */
			final SigningConfirmationDialog wysiwysDlg = new SigningConfirmationDialog(m_nonRepudiationData.getDefensiveBytes(),
													  m_nonRepudiationParams.getMimeType());
			// For a NonRepudiationParameterSpec, the dialog shows the bytes recorded by
			// engineUpdate, with the spec's MIME type.
			isWysiwysSuccess = wysiwysDlg.signed;
		}

		if (!isWysiwysSuccess)
		{
			/* Wysiwys did not succeed, throw an error. */
			resetSignature();
			throw new UserCancelledSignatureException("The user cancelled WYSIWYS and hence the signature cannot be completed");
		}
	}
	
	/**
	 * The signature bytes become a non-negative integer, which RsaUtils.modPow2 combines with n
	 * and e. Pkcs1.extractDataFromPkcs1 strips the padding, and the result is compared byte for
	 * byte with Pkcs1.createPkcs1SignatureData built from the digest OID and digest. The key must
	 * be an RSAPublicKey, or the cast throws ClassCastException.
	 */
	private boolean verifyRsaSignature(final ByteArray digest, final ByteArray signature, final PublicKey publicKey)
		throws SignatureException
	{
		byte[] internalSigData = null;
		boolean sigVerifies = false;

		BigInteger s = null;
		BigInteger n = null;
		BigInteger e = null;

		RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;

		n = rsaPublicKey.getModulus();
		e = rsaPublicKey.getPublicExponent();

		s = new BigInteger(1, signature.toBytes());
		
		// compareTo == 1 means strictly positive, so an all-zero signature, zero modulus or zero
		// exponent raises SignatureException instead of returning false.
		if ((s.compareTo(BigInteger.ZERO) == 1) &&
				(n.compareTo(BigInteger.ZERO) == 1) &&
				(e.compareTo(BigInteger.ZERO) == 1))
		{
			s = RsaUtils.modPow2(s, n, e);

			try
			{
				internalSigData = Pkcs1.extractDataFromPkcs1(s);
				final byte[] reproducedInternalSigData = Pkcs1.createPkcs1SignatureData(getDigestOid(), digest);

				// Expected data shorter than 16 bytes is treated as an error, not as a mismatch.
				if (reproducedInternalSigData.length >= 16)
				{
					sigVerifies = Arrays.equals(internalSigData, reproducedInternalSigData);
				}
				else
				{
					throw new SignatureException("CsiSignatureSpi.verifyRsaSignature: Invalid internalSigData length.");
				}
			}
			catch(BadPaddingException pe)
			{
				/* Need to allow for case here in which we want to return
				 * false. */
				sigVerifies = false;
			}
			
			// Reached on a mismatch or on bad padding. If extraction itself failed,
			// internalSigData is still null and the fallback returns false; otherwise bare-digest
			// data can still match.
			if (!sigVerifies)
			{
				/* Fall back to comparing the extracted data directly with the digest. */
				sigVerifies = verifyWithWorkAroundForTelstra(digest, internalSigData);
			}
		}
		else
		{
			throw new SignatureException("CsiSignatureSpi.verifyRsaSignature: Invalid parameter set.");
		}

		return sigVerifies;
	}

	/* Accepts signature data that holds only the bare 16 or 20 byte digest. */
	private boolean verifyWithWorkAroundForTelstra(final ByteArray digest, final byte[] internalSigData)
	{
		boolean sigVerifies = false;
		// Accepts only extracted data that is exactly 16 or 20 bytes long and equal to the digest;
		// any other length or a null input gives false. For example, a 20-byte digest matches
		// extracted data consisting of those same 20 bytes with no algorithm identifier around
		// them.
		if ((internalSigData != null) &&
					(digest != null) &&
					((internalSigData.length == 20) || (internalSigData.length == 16)))
		{
			sigVerifies = Arrays.equals(digest.getDefensiveBytes(), internalSigData);	
		}
		
		return sigVerifies;
	}
	
	/**
	 * Standard DSA verification: w = s^-1 mod q, u1 = H·w mod q, u2 = r·w mod q, and v = (g^u1 ·
	 * y^u2 mod p) mod q, accepted when v equals r. Malformed keys or signatures throw
	 * SignatureException rather than returning false.
	 */
	private boolean verifyDsaSignature(final ByteArray digest, final ByteArray signature, final PublicKey publicKey) throws SignatureException
	{
		boolean sigVerifies = false;
		
		if (!(publicKey instanceof DSAPublicKey))
		{
			throw new SignatureException("CsiSignatureSpi.verifyDsaSignature: publicKey is not a DSA public key.");
		}
		
		final DSAPublicKey dsaPublicKey = (DSAPublicKey) publicKey;
		
		final BigInteger y = dsaPublicKey.getY();
		// Only a negative y is rejected here; the group parameters below must each be strictly
		// positive.
		if (y.compareTo(BigInteger.ZERO) == -1)
		{
			throw new SignatureException("CsiSignatureSpi.verifyDsaSignature: Public key y is invalid.");
		}
		
		final DSAParams dsaParams = dsaPublicKey.getParams();
		final BigInteger g = dsaParams.getG();
		final BigInteger p = dsaParams.getP();
		final BigInteger q = dsaParams.getQ();
		if ((g.compareTo(BigInteger.ZERO) != 1) ||
				(p.compareTo(BigInteger.ZERO) != 1) ||
				(q.compareTo(BigInteger.ZERO) != 1))
		{
			throw new SignatureException("CsiSignatureSpi.verifyDsaSignature: Group parameters (g, p, q) are invalid.");
		}
		
		// DsaSignatureData parses r and s from the signature bytes; both must lie strictly between
		// 0 and q.
		final DsaSignatureData dsaSigData = new DsaSignatureData(signature.toBytes());
		final BigInteger r = dsaSigData.getR();
		final BigInteger s = dsaSigData.getS();
		if ((r.compareTo(BigInteger.ZERO) != 1) ||
				(r.compareTo(q) != -1) ||
				(s.compareTo(BigInteger.ZERO) != 1) ||
				(s.compareTo(q) != -1))
		{
			throw new SignatureException("CsiSignatureSpi.verifyDsaSignature: Signature parameters (r, s) are invalid.");
		}
		
		/* Now, calculate the signature. */
		BigInteger digestInt = new BigInteger(1, digest.toBytes());
		// Digests above 160 bits are refused rather than truncated. A 20-byte digest has at most
		// 160 bits and passes. A 32-byte digest whose first byte is nonzero has at least 249 bits
		// and is rejected, while leading zero bytes lower the bit length.
		if (digestInt.bitLength() > 160)
		{
			String errMsg = "CsiSignatureSpi.verifyDsaSignature: Calculated digest is too long (" +
								digestInt.bitLength() + " bits).";
			throw new SignatureException(errMsg);
		}
		// modInverse needs s to be coprime to q; otherwise it throws ArithmeticException, which is
		// not caught here.
		BigInteger w = s.modInverse(q);
		BigInteger u1 = (digestInt.multiply(w)).mod(q);
		BigInteger u2 = (r.multiply(w)).mod(q);
		BigInteger z = (g.modPow(u1, p));
		BigInteger v = (y.modPow(u2, p));
		// Worked example with p = 23, q = 11, g = 4, y = 18, digest 5, r = 7 and s = 5: w = 9, u1
		// = 1, u2 = 8, z = 4, v = 16, then 64 mod 23 = 18 and 18 mod 11 = 7, which equals r, so
		// the signature verifies.
		BigInteger calculatedR = (z.multiply(v)).mod(p).mod(q);
		
		/* Check that all values are in range. */
		if ((w.compareTo(q) != -1) ||
				(calculatedR.compareTo(q) != -1) ||
				(u1.compareTo(q) != -1) ||
				(u2.compareTo(q) != -1) ||
				(z.compareTo(p) != -1) ||
				(v.compareTo(p) != -1))
		{
			throw new SignatureException("CsiSignatureSpi.verifyDsaSignature: Invalid calculated parameter.");
		}

		/* Compare calculated r to r from the signature. */
		sigVerifies = calculatedR.equals(r);

		return sigVerifies;
	}

	/**
	 * @return Returns true if the driver is to handle WYSIWYS. Otherwise false. 
	 */
	protected boolean doesWysiwysInDriver() 
	{
		// Subclasses return true when the signing device shows its own confirmation, which makes
		// engineSign skip performWysiwys.
		return false;
	}
	
	/**
	 * Returns true if this signature will automatically sign with 
	 * the device, even if the private key is a software key. 
	 * @return true if the signing key's certificate is an Identrus certificate; otherwise false.
	 */
	protected boolean isForcedSignatureOnDevice() throws SignatureException
	{
		// True only while no public key has been set and the signing key is a CsiPrivateKey whose
		// associated certificate passes the check below. Throws SignatureException when neither
		// key has been set.
		boolean result = false;
		
		if (m_publicKey == null)
		{
			if (m_signingPrivateKey == null)
			{
				throw new SignatureException("The private key has not been set before calling the isForcedSignatureOnDevice method.");
			}
			
			if (m_signingPrivateKey instanceof CsiPrivateKey)
			{
				final CsiCertificate associatedCert = ((CsiPrivateKey)m_signingPrivateKey).getAssociatedCertificate();
				if (associatedCert.isIdentrusCertificate())
				{
					result = true;
				}
			}
		}

		return result;
	}
}
