/*
 * Checks three utilities separately. The Base64 codec and its streams are compared with the JDK's
 * MIME coder, and TriggerTimer must set its TriggerFlag unless it is stopped. DelimiterInputStream
 * must return only the text between its markers and leave the rest of the underlying stream
 * unread.
 */
package au.gov.briravik.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.base64.Base64;
import au.gov.briravik.common.utils.base64.Base64InputStream;
import au.gov.briravik.common.utils.base64.Base64OutputStream;

class FoundationTest
{
	@Test
	void base64AgreesWithTheJdkBothWaysWithMimeLineBreaks() throws Exception
	{
		byte[] data = new byte[1000];
		// The fixed seed keeps the data the same on every run; 1000 bytes make 1336 characters,
		// more than one 76-character MIME line.
		new Random(7).nextBytes(data);
		byte[] jdk = java.util.Base64.getMimeEncoder().encode(data);
		// Guards that the comparisons below cover line breaks.
		assertTrue(new String(jdk, StandardCharsets.US_ASCII).contains("\r\n"));
		assertArrayEquals(jdk, Base64.encode(new ByteArray(data)).getBytes());
		assertArrayEquals(data, Base64.decode(new String(jdk, StandardCharsets.US_ASCII)).getBytes());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (Base64OutputStream b64 = new Base64OutputStream(out))
		{
			b64.write(data);
		}
		assertArrayEquals(data, java.util.Base64.getMimeDecoder().decode(out.toByteArray()));
		byte[] back = new Base64InputStream(new ByteArrayInputStream(jdk)).readAllBytes();
		assertArrayEquals(data, back);
	}

	@Test
	void triggerTimerFiresItsFlagAndAStoppedOneDoesNot() throws Exception
	{
		TriggerFlag fired = new TriggerFlag();
		new TriggerTimer(50, fired).start();
		TriggerFlag stopped = new TriggerFlag();
		TriggerTimer timer = new TriggerTimer(50, stopped);
		timer.start();
		// Stopped right after start, well before its 50 ms elapse; the 300 ms sleep leaves the
		// first timer time to fire.
		timer.stop();
		Thread.sleep(300);
		assertTrue(fired.isTriggered());
		assertFalse(stopped.isTriggered());
	}

	@Test
	void delimiterInputStreamYieldsOnlyWhatLiesBetweenItsMarkers() throws Exception
	{
		ByteArrayInputStream in = new ByteArrayInputStream(
			"junk\n-----BEGIN X-----\nabc\n-----END X-----\nrest".getBytes(StandardCharsets.US_ASCII));
		byte[] inside = new DelimiterInputStream(in, "-----BEGIN X-----", "-----END X-----").readAllBytes();
		assertEquals("abc", new String(inside, StandardCharsets.US_ASCII).trim());
		// The underlying stream still yields what follows the end marker, so the reader stops
		// right after that marker.
		assertEquals("rest", new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim());
	}
}
