/*
 * Round-trips a 10000-byte text through the chunked S/MIME processors. Each processor is started,
 * fed 3000-byte chunks through feed, then finished. The output of one side becomes the input of
 * the other: signer to verifier, and enveloper to opener. Each round trip compares the joined
 * output with DATA and checks the certificate serial number in the status. The identity inserted
 * into the CSI store in identity() is shared by all tests, and each password dialog is answered
 * through Gui.answer before the chunks that need the private key are fed.
 */
package au.gov.briravik.chunk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.testutil.Gui;
import au.gov.briravik.testutil.Manager;
import au.gov.briravik.testutil.Pki;

/** The chunked S/MIME signer, verifier, enveloper and opener, fed in several chunks, with an identity in the CSI store. */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ChunkTest
{
	/**
	 * Filled in identity() with the repeating alphabet, so a dropped or reordered chunk changes
	 * the bytes compared at the end.
	 */
	private static final byte[] DATA = new byte[10000];
	private static UserId alice;

	@BeforeAll
	static void identity() throws Exception
	{
		for (int i = 0; i < DATA.length; i++)
		{
			// i % 26 gives 'a' for i = 0, 'z' for 25 and 'a' again for 26.
			DATA[i] = (byte) ('a' + i % 26);
		}
		// Starts from an empty home, so the CSI store holds only the identity inserted next, under
		// its own password.
		Pki.cleanHome();
		File dir = Pki.dir("chunk");
		Manager.insert(Manager.user(dir, "alice", "alice-pw"), "alice-pw");
		alice = new UserId(Pki.read(new File(dir, "alice.cer")), "alice@example.com");
	}

	/** One update() of a chunked processor; returns the data of the chunk it gives back. */
	private interface Step
	{
		byte[] update(Chunk c) throws Exception;
	}

	/** Feeds <code>in</code> in chunks of 3000 bytes; returns the data given back, joined. */
	private static byte[] feed(byte[] in, Step step) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Chunk ids count up from 0 in sending order; 10000 bytes give ids 0 to 3 with sizes 3000,
		// 3000, 3000 and 1000, the last one cut by Math.min.
		for (int at = 0, id = 0; at < in.length; at += 3000, id++)
		{
			byte[] part = step.update(new Chunk(id, Arrays.copyOfRange(in, at, Math.min(in.length, at + 3000))));
			// A processor may give back no data for a chunk, so null is written as zero bytes.
			out.write(part == null ? new byte[0] : part);
		}
		return out.toByteArray();
	}

	@Test
	void signedDataFedInChunksVerifies() throws Exception
	{
		// Each digest gets fresh signer and verifier objects and a full round trip.
		for (String hash : new String[] { "SHA-1", "SHA-256" })
		{
			SmimeSigner signer = new SmimeSigner();
			SigningStatus status = signer.start(new SigningConfig(new HashAlgorithm(hash), alice));
			// start checks the signer's certificate before any data is fed, and the validity check
			// must pass.
			assertTrue(status.getSignerStatus().getValidityCheck().isCheckPassed());
			Gui.answer("Password_Dialog", "txtPassword", "alice-pw", "btnOk");
			ByteArrayOutputStream smime = new ByteArrayOutputStream();
			smime.write(feed(DATA, c -> signer.update(c).getData()));
			// finish returns the last part of the message, so it is appended after the chunked
			// output.
			smime.write(signer.finish().getData());
			assertTrue(smime.toString().startsWith("Content-Type: application/pkcs7-mime; smime-type=signed-data"));

			SmimeVerifier verifier = new SmimeVerifier();
			verifier.start(new VerificationConfig());
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// The S/MIME text is cut every 3000 bytes without regard to its structure, so the
			// verifier must accept headers and content split at any point.
			data.write(feed(smime.toByteArray(), c -> verifier.update(c).getData()));
			VerificationStatus verified = verifier.finish();
			// The last data comes back with the status from finish and must be added before
			// comparing.
			data.write(verified.getChunk().getData());
			assertArrayEquals(DATA, data.toByteArray());
			assertTrue(verified.isSignatureVerified());
			// The first certificate of the verifying chain must be the signer's, compared by
			// serial number as a long.
			assertEquals(alice.getCertificate().getSerialNumber().longValue(),
				verified.getVerifyingChainStatus()[0].getCertificateId().getSerialNumber());
		}
	}

	@Test
	void envelopedDataFedInChunksOpens() throws Exception
	{
		for (String algorithm : new String[] { "3DES", "AES" })
		{
			SmimeEnveloper enveloper = new SmimeEnveloper();
			EncryptionStatus status = enveloper.start(new EncryptionConfig(new EncryptionAlgorithm(algorithm), new UserId[] { alice }));
			assertEquals(1, status.getRecipientStats().length);
			ByteArrayOutputStream smime = new ByteArrayOutputStream();
			smime.write(feed(DATA, c -> enveloper.update(c).getData()));
			smime.write(enveloper.finish().getData());

			SmimeEnvelopeOpener opener = new SmimeEnvelopeOpener();
			opener.start();
			Gui.answer("Password_Dialog", "txtPassword", "alice-pw", "btnOk");
			// One-slot array so the lambda can keep the last non-null status, since a status may
			// come with any update or only with finish.
			DecryptionStatus[] seen = new DecryptionStatus[1];
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(feed(smime.toByteArray(), c -> {
				DecryptionResponse r = opener.update(c);
				seen[0] = r.getStatus() != null ? r.getStatus() : seen[0];
				return r.getChunk().getData();
			}));
			DecryptionResponse last = opener.finish();
			data.write(last.getChunk().getData());
			assertArrayEquals(DATA, data.toByteArray(), algorithm);
			// Prefers the status from finish and falls back to the one seen during the updates.
			DecryptionStatus decrypted = last.getStatus() != null ? last.getStatus() : seen[0];
			assertNotNull(decrypted, algorithm);
			// 3DES is reported as DESede/CBC and AES as AES/CBC.
			assertEquals(algorithm.equals("AES") ? "AES/CBC" : "DESede/CBC", decrypted.getDecryptionAlgorithm().getAlgorithm());
			assertEquals(algorithm.equals("AES") ? Oids.aes128CBC : Oids.tripleDesCBC, new EncryptionAlgorithm(algorithm + "/CBC/PKCS5Padding").getAlgorithmOid());
			assertEquals(alice.getCertificate().getSerialNumber().longValue(),
				decrypted.getRecipientStatus().getCertificateId().getSerialNumber());
		}
	}

	@Test
	void nullOrEmptyInputIsRefused()
	{
		// Each call must fail at once: null configs and chunks, an empty certificate encoding, an
		// empty recipient list and an unsupported cipher name.
		assertThrows(IllegalArgumentException.class, () -> new SmimeSigner().start(null));
		assertThrows(IllegalArgumentException.class, () -> new SmimeSigner().update(null));
		assertThrows(IllegalArgumentException.class, () -> new SmimeVerifier().start(null));
		assertThrows(IllegalArgumentException.class, () -> new SmimeEnveloper().start(null));
		assertThrows(IllegalArgumentException.class, () -> new SmimeEnvelopeOpener().update(null));
		assertThrows(IllegalArgumentException.class, () -> new UserId(new byte[0], "alice@example.com"));
		assertThrows(IllegalArgumentException.class, () -> new EncryptionConfig(new EncryptionAlgorithm("3DES"), new UserId[0]));
		assertThrows(IllegalArgumentException.class, () -> new EncryptionAlgorithm("RC4"));
	}
}
