import java.nio.file.Files;
import java.nio.file.Path;

import au.gov.briravik.applet.HapiWrapper;

/**
 * The applet page's part of applet.HapiWrapper: each operation with a text and a base64 certificate (the recipient, read
 * from the PEM or base64 file named by the first argument), printing the return code and the getters. It needs a display
 * (the signing, confirmation and password dialogs) and an identity in the CSI store (~/.csi/csistore). After the build:
 *
 *     java -cp "target/classes:target/lib/*" examples/HapiWrapperExample.java alice.pem ["the text"]
 */
public class HapiWrapperExample
{
	public static void main(String[] args) throws Exception
	{
		// Strips the PEM armour lines and all whitespace, leaving bare base64, so a file that is
		// already plain base64 works too.
		String cert = Files.readString(Path.of(args[0])).replaceAll("-----[A-Z ]+-----|\\s", "");
		String text = args.length > 1 ? args[1] : "Lodge the activity statement for March.";
		String terms = "I agree that this signature binds me.";
		HapiWrapper hapi = new HapiWrapper();

		show(hapi, "signForAuthentication", hapi.signForAuthentication(text, terms));
		// Kept because each later operation replaces the package, and the last step changes this
		// signed one.
		String signed = hapi.getPackage();
		show(hapi, "verify", hapi.verify(signed));
		show(hapi, "signForNonRepudiation", hapi.signForNonRepudiation(text, terms));
		show(hapi, "verify", hapi.verify(hapi.getPackage()));
		show(hapi, "signForAuthenticationAndEncrypt", hapi.signForAuthenticationAndEncrypt(text, terms, cert));
		show(hapi, "decryptAndVerify", hapi.decryptAndVerify(hapi.getPackage()));
		show(hapi, "signForNonRepudiationAndEncrypt", hapi.signForNonRepudiationAndEncrypt(text, terms, cert));
		show(hapi, "decryptAndVerify", hapi.decryptAndVerify(hapi.getPackage()));
		show(hapi, "encrypt", hapi.encrypt(text, cert));
		show(hapi, "decrypt", hapi.decrypt(hapi.getPackage()));

		// a changed package: the first character of the S/MIME body
		int body = signed.indexOf("\r\n\r\n") + 4;
		// The body starts after the first blank line (CRLF CRLF) that ends the headers; replacing
		// its first character should make verify fail.
		show(hapi, "verify (changed package)", hapi.verify(signed.substring(0, body) + "A" + signed.substring(body + 1)));
		hapi.cleanUp();
		// Ends the JVM even if threads started for the dialogs are still running.
		System.exit(0);
	}

	/**
	 * Indexed by return code, so the order must match the codes HapiWrapper returns.
	 */
	private static final String[] CODES = { "SUCCESS", "INVALID_CERT", "NO_CERT_FOR_SIGNATURE", "INVALID_PACKAGE",
		"CANCELLED_OPERATION", "ILLEGAL_ARGUMENT", "CSI_GENERAL", "UNDEFINED", "UNSUPPORTED_CODING" };

	private static void show(HapiWrapper hapi, String operation, int code)
	{
		// The package can be null, for example after a failed operation.
		String pkg = hapi.getPackage() == null ? "" : hapi.getPackage();
		System.out.println(operation + ": " + code + " " + (code >= 0 && code < CODES.length ? CODES[code] : "?"));
		System.out.println("  message:    " + hapi.getMessage());
		// Limit 2 keeps only the first line, such as the first header.
		System.out.println("  package:    " + pkg.length() + " characters, " + pkg.split("\r?\n", 2)[0]);
		System.out.println("  signer:     fingerprint " + hapi.getSigningCertificateFingerprint() + ", ABN "
			+ hapi.getSigningCertificateAbn() + ", non-repudiation " + hapi.getIsSignedForNonRepudiation()
			+ ", time " + hapi.getSigningTime());
		System.out.println("  last error: " + hapi.getLastErrorCode() + " (HAPI " + hapi.getLastErrorCodeFromHapi()
			+ ", bad passwords " + hapi.getLastCancelledOperationBadPasswords() + ") " + hapi.getLastErrorMessage());
	}
}
