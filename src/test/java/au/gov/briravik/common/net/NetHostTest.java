/*
 * Prepares two identities and a plain file that openssl signs once for each, compiles the native
 * host with gcc against the running JDK's libjvm, and runs it over these files in the test
 * directory. Its merged stdout and stderr go to out.txt, which is searched for the host's report
 * lines. The file it encrypts is decrypted with openssl and compared with the plain text.
 */
package au.gov.briravik.common.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import au.gov.briravik.testutil.Pki;

/**
 * The native host example (examples/nethost/nethost.c), built with gcc against libjvm and run: it registers the
 * NET* natives over its own files and its own certificate check, encrypts for a recipient and verifies signed files
 * through hapi.Csi, is refused the server-side password listener, and calls jvmCleanup().
 */
class NetHostTest
{
	@Test
	void theHostEncryptsAndVerifiesThroughItsOwnStreamsAndCertificateCheck() throws Exception
	{
		Pki.cleanHome();
		File dir = Pki.dir("nethost");
		Pki.identity(dir, "ann", "pw", "basicConstraints=CA:FALSE");
		Pki.identity(dir, "bob", "pw", "basicConstraints=CA:FALSE");
		byte[] text = "Pay 100 dollars to Bob.\n".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(dir, "plain.txt").toPath(), text);
		for (String signer : new String[] { "ann", "bob" })
		{
			// -nodetach embeds the content, so each .p7m carries the 24 bytes of text that the
			// host reports as content bytes.
			Pki.run(dir, "openssl", "cms", "-sign", "-binary", "-nodetach", "-outform", "DER", "-signer", signer + ".pem",
				"-inkey", signer + ".key", "-in", "plain.txt", "-out", signer + ".p7m");
		}
		String jdk = System.getProperty("java.home");
		// The rpath lets the built binary find libjvm in the JDK's lib/server at run time, and the
		// include/linux header path ties the build to Linux.
		Pki.run(new File("."), "gcc", "-O2", "-I" + jdk + "/include", "-I" + jdk + "/include/linux", "-o",
			new File(dir, "nethost").getAbsolutePath(), "examples/nethost/nethost.c", "-L" + jdk + "/lib/server", "-ljvm",
			"-Wl,-rpath," + jdk + "/lib/server");

		ProcessBuilder host = new ProcessBuilder("./nethost", System.getProperty("java.class.path"), "ann.cer", "plain.txt",
			"enc.p7m", "ann.p7m", "bob.p7m").directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, "out.txt"));
		// JAVA_TOOL_OPTIONS is read by the JVM the host creates, so that JVM uses this test's
		// user.home.
		host.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + System.getProperty("user.home"));
		Process p = host.start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		// Kills the host only if it is still running after the wait; a process that has already
		// ended is unaffected.
		p.destroyForcibly();
		String out = new String(Pki.read(new File(dir, "out.txt")), StandardCharsets.UTF_8);
		assertTrue(ended, out);
		assertEquals(0, p.exitValue(), out);

		assertTrue(out.contains("host: server-side password listener refused: You must be running in server mode"), out);
		assertTrue(out.contains("host: verified ann.p7m: 24 content bytes, result 0 "), out);
		assertTrue(out.contains("host: verified bob.p7m: 24 content bytes, result 1 "), out);
		assertTrue(out.contains("IncomingNativeUtils.jniShutdownNativeAccessibility()") && out.contains("host: JVM cleaned up"), out);
		assertArrayEquals(text, Pki.run(dir, "openssl", "cms", "-decrypt", "-inform", "DER", "-in", "enc.p7m", "-inkey", "ann.key",
			"-recip", "ann.pem").getBytes(StandardCharsets.UTF_8));
	}
}
