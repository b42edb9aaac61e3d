/*
 * Fixed set of prompts for the password dialog: the private constructor means only the four
 * constants below exist, and requestPassword passes a purpose's message to the dialog.
 */
package au.gov.briravik.clapi.crypto;

/**
 * Type safe enumeration of available password dialog messages.
 */
public class PasswordPurpose
{
	public static final PasswordPurpose decryptionPurpose = new PasswordPurpose("Password required for the decryption of data");

	public static final PasswordPurpose authenticationPurpose = new PasswordPurpose("Password required to sign for authentication");

	public static final PasswordPurpose nonRepudiationPurpose = new PasswordPurpose("Password required to sign for non-repudiation");

	public static final PasswordPurpose exportKeyPurpose = new PasswordPurpose("Password required to export private key");

	/**
	 * Public and not final; the dialog reads it directly.
	 */
	public String message;

	private PasswordPurpose(String message)
	{
		this.message = message;
	}
}
