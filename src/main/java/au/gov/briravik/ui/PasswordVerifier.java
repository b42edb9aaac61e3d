package au.gov.briravik.ui;

/**
 *  Checks a password entered in a password panel.
 */
interface PasswordVerifier
{

  /**
   * Returns true when the password is accepted. An implementation may read the password from
   * elsewhere, as ChangePasswordDialog does.
   */
  boolean verifyPassword( char[] pw);
}
