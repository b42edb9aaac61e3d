/*
 * Static entry points for password checks, password changes and removal of certificates, singly or
 * by group. Each public method first passes the caller to CallerGuard.checkCaller, which throws
 * SecurityException unless the caller is non-null and of one specific class. The work is then
 * delegated to the CertificateTokenManager singleton. After a password change,
 * CertificateStore.secureStore is called.
 */
package au.gov.briravik.clapi.crypto;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class SoftCertTokenProxy {

    /**
     * Returns the group's certificates whose password check fails, or an empty collection if all
     * pass. Each check goes through checkPassword below, so the caller is checked again for every
     * certificate.
     */
    public static Collection excludeMatching(Object caller, CertificateSet2 cg, char[] password) {
        CallerGuard.checkCaller(caller);

        Collection bad = new LinkedList();

        for (Iterator i = cg.toCertificateCollection().iterator(); i.hasNext();) {
            CsiCertificate cer = (CsiCertificate) i.next();

            if (!SoftCertTokenProxy.checkPassword(caller, cer, password)) {
                bad.add(cer);
            }
        }

        return bad;
    }

    /**
     * Works like the group version on a plain collection, whose elements must be CsiCertificate or
     * the cast throws ClassCastException.
     */
    public static Collection excludeMatching(Object caller, Collection certs, char[] password) {
        CallerGuard.checkCaller(caller);

        Collection bad = new LinkedList();

        for (Iterator i = certs.iterator(); i.hasNext();) {
            CsiCertificate cer = (CsiCertificate) i.next();

            if (!SoftCertTokenProxy.checkPassword(caller, cer, password)) {
                bad.add(cer);
            }
        }

        return bad;
    }

    public static boolean checkPassword(Object caller, CsiCertificate cer, char[] password) {
        CallerGuard.checkCaller(caller);

        return CertificateTokenManager.getInstance().checkPassword(cer, password);
    }

    public static void changeGroupPassword(Object caller, CertificateSet2 certGroup, char[] oldPassword, char[] newPassword) throws PasswordException {
        CallerGuard.checkCaller(caller);

        // All arguments are checked before any certificate is touched, so bad input changes
        // nothing and only raises IllegalArgumentException.
        if (certGroup == null) {
            throw new IllegalArgumentException("SoftCertTokenProxy.updatePassword(" + "PersonalCertGroup,char[],char[]): PersonalCertGroup is null.");
        } else if (oldPassword == null || oldPassword.length == 0) {
            throw new IllegalArgumentException("SoftCertTokenProxy.updatePassword(" + "PersonalCertGroup,char[],char[]): old password is null or zero-length.");
        } else if (newPassword == null || newPassword.length == 0) {
            throw new IllegalArgumentException("SoftCertTokenProxy.updatePassword(" + "PersonalCertGroup,char[],char[]): new password is null or zero-length.");
        }
        // A PasswordException from one certificate ends the loop, so the certificates before it
        // keep the new password and secureStore is not reached.
        for (Iterator i = certGroup.toCertificateCollection().iterator(); i.hasNext();) {
            CsiCertificate cer = (CsiCertificate) i.next();

            CertificateTokenManager.getInstance().changePassword(cer, oldPassword, newPassword, newPassword);
        }

        // Called once, after every certificate in the group has been changed.
        CertificateStore.getInstance().secureStore();
    }

    public static void changeCertificatePassword(Object caller, CsiCertificate cer, char[] oldPassword, char[] newPassword) throws PasswordException {
        CallerGuard.checkCaller(caller);

        // Same checks as the group version, before the single change.
        if (cer == null) {
            throw new IllegalArgumentException("SoftCertTokenProxy.updatePassword(" + "CsiCertificate,char[],char[]): PersonalCertGroup is null.");
        } else if (oldPassword == null || oldPassword.length == 0) {
            throw new IllegalArgumentException("SoftCertTokenProxy.updatePassword(" + "CsiCertificate,char[],char[]): old password is null or zero-length.");
        } else if (newPassword == null || newPassword.length == 0) {
            throw new IllegalArgumentException("SoftCertTokenProxy.updatePassword(" + "CsiCertificate,char[],char[]): new password is null or zero-length.");
        }
        CertificateTokenManager.getInstance().changePassword(cer, oldPassword, newPassword, newPassword);
        // Runs only if changePassword returned without throwing.
        CertificateStore.getInstance().secureStore();
    }  //public static void changeCertificatePassword(Object caller, CsiCertificate cer, char[] oldPassword, char[] newPassword) throws PasswordException {

    /**
	 * <p>Removes every certificate of the group from the token manager.</p>
	 *
	 * @param caller
	 * @param cg
	 */
    public static void removeGroup(Object caller, CertificateSet2 cg) {
        CallerGuard.checkCaller(caller);

        // Each certificate is removed on its own; no store save follows here, unlike the password
        // changes.
        for (Iterator i = cg.toCertificateCollection().iterator(); i.hasNext();) {
            CsiCertificate cer = (CsiCertificate) i.next();

            CertificateTokenManager.getInstance().removeCertificate(cer);
        }
    }  //public static void removeGroup(Object caller, CertificateSet2 cg) {

    /**
     * Single-certificate form of removeGroup, with the same caller check.
     */
    public static void removeCertificate(Object caller, CsiCertificate cer) {
        CallerGuard.checkCaller(caller);

        CertificateTokenManager.getInstance().removeCertificate(cer);
    }
}  //public class SoftCertTokenProxy {
