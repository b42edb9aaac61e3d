package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.CsiPreferences;

/**
 * This is the "end point" of the getPassword callback mechanism.
 */
final class PasswordProvider {

    /**
     * There is one listener for the whole process, shared by every caller.
     */
    private static ServerSidePasswordListener passwordListener = null;

    /**
     * Sets the instance of the class that will be used for password callback
     */
    static void setPasswordListener(ServerSidePasswordListener listener) {
        final CsiPreferences prefs = CsiPreferences.getInstance();
        // Outside server mode this throws and the current listener stays as it was.
        if(prefs.isServerModeEnabled()) {
            passwordListener = listener;
        } else {
            throw new UnsupportedOperationException("You must be running in server mode to use this method.");
        }
    }

    /**
     * Checks if the listener has been set
     * @return true if the listener has been set
     */
    static boolean hasPasswordListener() {
        return passwordListener != null;
    }

    /**
     * Returns a copy of the password from the ServerSidePasswordListener if one is set;
     * otherwise, or if the listener has no password, gets it from the server password file
     */
    static char[] getPassword(CsiCertificate cert) {
        String msg;
        char[] retrievedPass = null;
        if (cert == null) {
            throw new IllegalArgumentException("ManagerChangePassword.getPassword(CsiCertificate): cert is null.");
        }

        if (hasPasswordListener()) {
            retrievedPass = passwordListener.getPassword(cert);

            if (retrievedPass != null) {
                // A copy is returned, so a caller clearing its array leaves the listener's array
                // unchanged.
                char[] localPassword = new char[retrievedPass.length];
                if (localPassword.length > 0) {
                    for (int i = 0; i < localPassword.length; i++) {
                        localPassword[i] = retrievedPass[i];
                    }
                }
                return localPassword;
            } else {
                // A null password from the listener falls through to the password file.
                Logs.log(CsiLogCategory.INFO, new StringBuffer().append("The password is not available from the supplied password listener ( subject ").append(cert.getSubjectDN().toString()).append(", issuer ").append(cert.getIssuerDN().toString()).append(", serial number = ").append(cert.getSerialNumber()).append(").").toString());
            }
        }
        retrievedPass = ServerPasswords.getInstance().getPassword(cert);

        if (retrievedPass == null) {
            msg = new StringBuffer().append("The password listener has not been set and the required password is not available from the password file ( subject ").append(cert.getSubjectDN().toString()).append(", issuer ").append(cert.getIssuerDN().toString()).append(", serial number = ").append(cert.getSerialNumber()).append(").").toString();

            Logs.log(CsiLogCategory.INFO, msg);
        }
        // This may be null, and the array from the file is returned as is, without a copy here.
        return retrievedPass;
    }
}
