package au.gov.briravik.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Test keys and certificates, made at test time with openssl, and a runner for external commands.
 */
public final class Pki
{
	private Pki()
	{
	}

	/** Runs a command in <code>dir</code>; fails unless it exits 0; returns its output (stdout and stderr). */
	public static String run(File dir, String... cmd)
	{
		try
		{
			Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0)
			{
				throw new AssertionError(Arrays.toString(cmd) + " failed:\n" + out);
			}
			return out;
		}
		catch (IOException | InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/** A fresh folder under target/. */
	public static File dir(String name)
	{
		File d = new File("target/pki/" + name + "-" + System.nanoTime());
		d.mkdirs();
		return d;
	}

	/**
	 * A self-signed RSA identity made by openssl in <code>dir</code>: <code>name.key</code>, <code>name.pem</code>,
	 * <code>name.cer</code> (DER) and the legacy PKCS#12 file <code>name.p12</code> protected by <code>password</code>.
	 * The certificate has the digitalSignature, nonRepudiation and keyEncipherment key usages and an e-mail address;
	 * openssl's defaults make it a CA certificate unless <code>extensions</code> (more -addext values) say otherwise,
	 * e.g. "basicConstraints=CA:FALSE" for a user certificate.
	 */
	public static File identity(File dir, String name, String password, String... extensions)
	{
		java.util.List<String> req = new java.util.ArrayList<>(Arrays.asList("openssl", "req", "-x509", "-newkey", "rsa:2048",
			"-nodes", "-sha256", "-days", "365", "-keyout", name + ".key", "-out", name + ".pem", "-subj", "/C=AU/O=Test/CN=" + name,
			"-addext", "keyUsage=critical,digitalSignature,nonRepudiation,keyEncipherment,dataEncipherment",
			"-addext", "subjectAltName=email:" + name + "@example.com"));
		for (String e : extensions)
		{
			req.add("-addext");
			req.add(e);
		}
		run(dir, req.toArray(new String[0]));
		run(dir, "openssl", "x509", "-in", name + ".pem", "-outform", "DER", "-out", name + ".cer");
		run(dir, "openssl", "pkcs12", "-export", "-legacy", "-in", name + ".pem", "-inkey", name + ".key",
			"-name", name, "-out", name + ".p12", "-passout", "pass:" + password);
		return new File(dir, name + ".p12");
	}

	public static byte[] read(File f)
	{
		try
		{
			return Files.readAllBytes(f.toPath());
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Deletes ~/.csi (preferences, CSI store, logs) of the test home folder; call before the first project class loads. */
	public static void cleanHome()
	{
		File csi = new File(System.getProperty("user.home"), ".csi");
		if (csi.exists())
		{
			run(csi.getParentFile(), "rm", "-rf", ".csi");
		}
	}
}
