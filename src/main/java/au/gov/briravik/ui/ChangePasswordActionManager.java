/*
 * Changes the password of every certificate in the first selected set. The current password
 * entered in ChangePasswordDialog is checked through SoftCertTokenProxy.excludeMatching. The
 * certificates it returns, which the entered password does not match, get their own current
 * passwords from ExtraPasswordsDialog, and the rest use the entered one. Each certificate is then
 * given the new password from getPasswordConfirm, and a PasswordException at any step is logged
 * and shown.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.PasswordException;
import au.gov.briravik.clapi.crypto.SoftCertTokenProxy;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;

class ChangePasswordActionManager
    extends ActionManager
{
    /**
    *See ActionManager.execute() for javadoc.
    */
    public void execute()
    {
        // Uses the first selected row only. selectCertificates is not called here, so non-CSI sets
        // are not filtered out.
        CertificateSet2 certificate = getSelectedCertificate();

        ChangePasswordDialog dialog = new ChangePasswordDialog(window, certificate);
        if (!dialog.isConfirmed())
            return;

        try
        {
            //check if the password is the same as the password used by all of the certificates.
            Collection passwordConflicts = SoftCertTokenProxy.excludeMatching(
                                                                                                    new ImportSession(),
                                                                                                    certificate,
                                                                                                    dialog.getEnteredPassword()
                                                                                                    );
            // If every certificate conflicts, the entered password opened none of them, so nothing
            // is changed. A set with no certificates also ends up here, since 0 equals 0.
            if (passwordConflicts.size() == certificate.toCertificateCollection().size())
            {
                OptionDialogs.showMessage(window,
                                          "The supplied password is incorrect.",
                                          "CSI - Warning",
                                          JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Records a cancelled ExtraPasswordsDialog, so that no certificate is changed with the
            // entered password either.
            boolean cancelled = false;
            if (passwordConflicts.size() > 0)
            {
                ExtraPasswordsDialog matchesDialog = new ExtraPasswordsDialog(window, passwordConflicts);

                if (matchesDialog.isConfirmed())
                {
                    // Conflicting certificates are changed first, each with the old password typed
                    // for it in ExtraPasswordsDialog. Example: in a set of three where one
                    // conflicts, that one is changed here and the other two in the loop below.
                    Iterator iter = passwordConflicts.iterator();
                    while (iter.hasNext())
                    {
                        CsiCertificate cert = (CsiCertificate)iter.next();
                        SoftCertTokenProxy.changeCertificatePassword(new ImportSession(),
                                                                                        cert,
                                                                                        matchesDialog.getPassword(cert),
                                                                                        dialog.getPasswordConfirm()
                                                                                        );
                    }
                }
                else
                {
                    cancelled = true;
                }
            }
            if (!cancelled)
            {
                Iterator iter = certificate.toCertificateCollection().iterator();
                while (iter.hasNext())
                {
                    CsiCertificate cert = (CsiCertificate)iter.next();
                    // Skips the certificates already handled in the conflict loop.
                    if (!passwordConflicts.contains(cert))
                    {
                        SoftCertTokenProxy.changeCertificatePassword(new ImportSession(),
                                                                                                cert,
                                                                                                dialog.getEnteredPassword(),
                                                                                                dialog.getPasswordConfirm()
                                                                                                );
                    }
                }
                // Reached only when no change call threw an exception.
                OptionDialogs.showMessage(window, "Password successfully changed.",
                                          "CSI - Information",
                                          JOptionPane.INFORMATION_MESSAGE
                                        );
            }

        }
        catch (PasswordException ex)
        {
            // Changes made before the failing call are not undone here.
            Logs.log(CsiLogCategory.UI, "Unexpected exception while changing password: " + ex.getMessage(), ex);
            OptionDialogs.showMessage(window,
                                      ex.getMessage(),
                                      "CSI - Error",
                                      JOptionPane.ERROR_MESSAGE);
            return;
        }
    }
}
