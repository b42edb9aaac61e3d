/*
 * A static, non-instantiable facade over the CsiPreferences singleton: the two getters return the
 * preferred authentication and non-repudiation certificates, propagating CertStoreException, and
 * refreshPreferences reloads the stored preferences for later lookups.
 */
package au.gov.briravik.common;

import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.common.utils.CsiPreferences;

public final class UserPreferences {
  private UserPreferences() {}

  public static CsiCertificate getPreferredAuthenticationCertificate()
          throws CertStoreException {

    return CsiPreferences.getInstance()
            .getAuthenticationCertificate2();
  }

  public static CsiCertificate getPreferredNonRepudiationCertificate()
          throws CertStoreException {

    return CsiPreferences.getInstance()
            .getNonRepudiationCertificate2();
  }

  public static void refreshPreferences() {
    CsiPreferences.getInstance().reload();
  }
}
