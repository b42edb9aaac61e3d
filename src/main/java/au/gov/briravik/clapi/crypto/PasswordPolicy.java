package au.gov.briravik.clapi.crypto;

public class PasswordPolicy {

    public static final int MIN_PASSWORD_LENGTH = 8;

    /**
	 * <p>Quality password:</p>
	 *
	 * <ul>
	 * <li>Minimum length of password is 8 characters</li>
	 * <li>Contains at least one upper case character</li>
	 * <li>Contains at least one character that is not a letter</li>
	 * </ul>
	 * @param password
	 * @return true if the password meets all of the above
	 */
    public static boolean isStrongPassword(char[] password) {
        boolean goodPassword = false;
        boolean containsUpperCase = false;
        boolean containsNonLetters = false;

        // Null and empty input are rejected before the loop.
        if ((password == null) || (password.length == 0)) {
            return false;
        }

        for (int i = 0; i < password.length; i++) {
            char c = password[i];

            if (Character.isUpperCase(c)) {
                containsUpperCase = true;
            }

            // Digits, spaces and symbols all count as non-letters.
            if (!Character.isLetter(c)) {
                containsNonLetters = true;
            }
        }  //for (int i = 0; i < password.length; i++) {

        // "Password1" passes with 9 chars, an upper case P and a digit; "PASSWORDS" fails because
        // it has no non-letter.
        if ((password.length >= MIN_PASSWORD_LENGTH) && containsUpperCase && containsNonLetters) {
            goodPassword = true;
        }

        return goodPassword;
    }  //public static boolean isStrongPassword(char[] password) {

    public static int getMinLength() {
        return MIN_PASSWORD_LENGTH;
    }
}  //public class PasswordPolicy {
