package au.gov.briravik.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.Test;

import au.gov.briravik.clapi.crypto.provider.CsiProvider;
import au.gov.briravik.testutil.Pki;

/**
 * verify() looks at what holds CsiProvider. A class folder, an unsigned jar and a jar signed by a key that is not
 * the trusted certificate are all refused, each for its own reason. The jars hold the project's classes and are loaded
 * in a class loader of their own (verify() keeps its answer per loaded class).
 */
class JarSignatureVerifierTest
{
	/**
	 * logged() clears this after each check, so each check sees only the messages since the one
	 * before.
	 */
	final List<String> log = new ArrayList<>();

	@Test
	void aClassFolderAnUnsignedJarAndAJarSignedByAnotherKeyAreNotVerified() throws Exception
	{
		Pki.cleanHome();
		// Handlers on "au.gov.briravik" also get records from the loggers below it.
		Logger.getLogger("au.gov.briravik").addHandler(new Handler()
		{
			public void publish(LogRecord r)
			{
				log.add(r.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
		// The class folder the tests' own copy of CsiProvider comes from.
		File classes = new File(CsiProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File dir = Pki.dir("jarsig");
		File jar = new File(dir, "csi.jar");
		// "cf" makes csi.jar from the whole folder; 0 is the jar tool's success code.
		assertEquals(0, ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar.getPath(), "-C",
			classes.getPath(), "."));

		// Here CsiProvider comes from the class folder, not a jar.
		assertEquals(false, JarSignatureVerifier.verify());
		assertTrue(logged("Could not find the library locaton of the class " + CsiProvider.class.getName()), log::toString);

		assertEquals(false, verifyIn(jar));
		assertTrue(logged("No signing certs for the jar entry"), log::toString);

		// keytool and jarsigner of the running JDK.
		String bin = System.getProperty("java.home") + "/bin/";
		Pki.run(dir, bin + "keytool", "-genkeypair", "-keystore", "other.p12", "-storepass", "secret", "-alias", "other",
			"-keyalg", "RSA", "-dname", "CN=Other Signer", "-validity", "30");
		Pki.run(dir, bin + "jarsigner", "-keystore", "other.p12", "-storepass", "secret", "csi.jar", "other");
		// jarsigner accepts the signature, so the later refusal is for the signer alone.
		Pki.run(dir, bin + "jarsigner", "-verify", "csi.jar");
		assertEquals(false, verifyIn(jar));
		assertTrue(logged("No trusted signing certs found for the entry"), log::toString);
	}

	/** JarSignatureVerifier.verify() as answered by the project classes loaded from <code>jar</code>. */
	static boolean verifyIn(File jar) throws Exception
	{
		// With the platform loader as parent, the project classes cannot come from the class path,
		// only from the jar. A new loader each call keeps verify()'s answer from one jar off the
		// next.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, ClassLoader.getPlatformClassLoader()))
		{
			Class<?> verifier = loader.loadClass(JarSignatureVerifier.class.getName());
			assertEquals(jar.toURI().toURL(), loader.loadClass(CsiProvider.class.getName()).getProtectionDomain()
				.getCodeSource().getLocation());
			// A static method of a class from another loader, reached only by reflection.
			return (Boolean) verifier.getMethod("verify").invoke(null);
		}
	}

	boolean logged(String text)
	{
		boolean found = log.stream().anyMatch(m -> m.contains(text));
		log.clear();
		return found;
	}
}
