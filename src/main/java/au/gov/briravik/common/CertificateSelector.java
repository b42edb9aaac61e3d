package au.gov.briravik.common;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.common.utils.TriggerFlag;
import au.gov.briravik.common.utils.TriggerTimer;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.swing.JOptionPane;

/**
 * <p>Class that manages the process of obtaining a certificate for signing operations.</p>
 */
public class CertificateSelector
{
	// Constants.
	private final int MILLISECS_IN_A_DAY = 86400000;
	private final int MILLISECS_IN_AN_HOUR = 3600000;
	/**
	 * Expiry warning window in days. It is a long, so the product with MILLISECS_IN_A_DAY is
	 * computed in long arithmetic: 14 × 86,400,000 = 1,209,600,000 ms.
	 */
	private final long CERT_EXPIRY_WARNING_PERIOD = 14;

	// Ivars.
	private String m_oldSigningTermsConditions = "";
	private CsiCertificate m_oldSigningCertificate = null;
	private boolean m_lastSignOperationSuccessful = false;
	private TriggerTimer m_signingConfirmTimer = null;
	/**
	 * Starts true, so the first authentication signing in a session always shows the confirmation
	 * screen. Only a successful, flagged operation with a non-zero timeout clears it.
	 */
	private boolean m_signingConfirmTimedOut = true;

	// Ctors.
	/**
	 * Create a CertificateSelector.
	 */
	public CertificateSelector()
	{
		// Empty.
	}

	// Public methods.
	/**
	 * Get the signing certificate for electronic signature operations. If the preferred
	 * non-repudiation certificate is invalid for some reason or has not been set, the
	 * user will have to select a default non-repudiation certificate or otherwise pick
	 * an alternative non-repudiation certificate from a list of available certificates.
	 * <br /><br />
	 * If after exhausting all reasonable options no valid electronic signing certificate
	 * can be found null will be returned.
	 * <br /><br />
	 * This method is equivalent to getSigningCertificate(nonRepudiation, null, abn).
	 *
	 * @param nonRepudiation Indicates whether the signing certificate should be for non
	 *                       repudiation operations or for authentication operations.
	 * @param abn The ABN that the supplied non-repudiation certificate must be for.
	 *
	 * @return A valid non-repudiation certificate or null.
	 */
	public CsiCertificate getSigningCertificate(final boolean nonRepudiation, final String abn)
	{
		// A null message means the confirmation dialog has no transaction details to show.
		return this.getSigningCertificate(nonRepudiation, null, abn);
	}

	/**
	 * Get the signing certificate for electronic signature operations.
	 * If an existing preferred or default non-repudiation certificate cannot be found
	 * or if more than one choice of non-repudiation certificate exists, a dialog will
	 * be displayed so that the user can make a selection.
	 * <br /><br />
	 * Information about the transaction can be provided in the form of 'message' which
	 * will be presented to the user in case they require some context.
	 * <br /><br />
	 * The 'message' information is only meaningful when the signature confirmation
	 * dialog is displayed. That dialog can only be suppressed for authentication
	 * signing, so for non-repudiation it is always displayed together with the
	 * 'message' information.
	 *
	 * @param nonRepudiation Indicates whether the signing certificate should be for non
	 *                       repudiation operations or for authentication operations.
	 * @param message        Transaction information to be supplied on the signature
	 *                       confirmation dialog.
	 * @param abn            The ABN that the supplied non-repudiation certificate must be
	 *                       for.
	 *
	 * @return A valid non-repudiation certificate or null.
	 */
	public CsiCertificate getSigningCertificate(final boolean nonRepudiation,
		final String message, final String abn)
	{
		// First see if a default signing certificate exists, and if it is valid
		// for the required ABN.
		CsiCertificate signingCert = this.getDefaultSigningCertificate(nonRepudiation, abn);

		// Confirm the signing certificate with the user unless the confirmation can be suppressed.
		if (signingCert != null &&
			this.canSuppressSigningConfirmScreen(nonRepudiation, message, signingCert) == false)
		{
			// The dialog may hand back a different certificate from the one offered, so the result
			// is read back from it, not reused.
			SignGui signingGui = new SignGui(signingCert, message, nonRepudiation, abn);
			signingGui.show();

			signingCert = signingGui.getSigningCertificate();
			// Declining to sign cancels the operation, even if a certificate was chosen.
			if (signingGui.doSign() == false)
				signingCert = null;
		}

		// Store the details of this signing operation for the redundant confirmation check.
		this.m_lastSignOperationSuccessful = false; // Must stay false until flagSigningOperationAsSuccessful is called.
		this.m_oldSigningTermsConditions = message;
		this.m_oldSigningCertificate = signingCert;

		return signingCert;
	}

	/**
	 * Get the default, or the preferred digital certificate.
	 * If the user has set a default digital certificate in preferences and if that certificate is still usable,
	 * then this certificate will be returned.  Otherwise, if the default hasn't been set or it has expired, we
	 * will display a list of certificates and permit the user to select one.  Once the user selects a digital
	 * certificate from the list it will be set as the default.
	 *
	 * @param nonRepudiation  Whether a non-repudiation certificate is required, as opposed to an authentication certificate.
	 * @param abn             The ABN that the supplied digital certificate must have.
	 * @return                The default, or preferred certificate or null if the user does not agree to use one.
	 */
	private CsiCertificate getDefaultSigningCertificate(final boolean nonRepudiation, final String abn)
	{
		boolean defaultFound = false;
		final String certType = (nonRepudiation ? "non-repudiation" : "authentication");
		CsiCertificate signingCert = null;

		try
		{
			// See if a preferred certificate has been specified in preferences.
			if (nonRepudiation)
				signingCert = UserPreferences.getPreferredNonRepudiationCertificate();
			else
				signingCert = UserPreferences.getPreferredAuthenticationCertificate();
			// Records whether a preference existed at all, even if it is rejected below. It is
			// used later to skip the "no default selected" prompt, because a rejected preference
			// has already produced its own message.
			defaultFound = (signingCert != null);

			// If the preferred certificate is for the wrong ABN, then prompt the user for a new certificate.
			if (defaultFound && (abn != null) && (signingCert.getAbn().equals(abn) == false))
				throw new CommonFailureException();

			// See if the user-specified signing certificate is invalid.
			if (defaultFound)
			{
				// Must come before the expiry warning, so the warning is only shown for a
				// certificate that is currently valid.
				signingCert.checkValidity(); // throws CertificateNotYetValidException or CertificateExpiredException.
				this.checkSigningCertificateForExpiryWarning(signingCert);
			}
		}
		catch (final CommonFailureException e)
		{
			// The preferred certificate is for the wrong ABN for this transaction.
			final String errMsg = "The " + certType + " certificate has the wrong ABN for this transaction.";
			OptionDialogs.showMessage(errMsg, "CSI - Information", JOptionPane.INFORMATION_MESSAGE);
			signingCert = null;
		}
		catch (final CertStoreException e)
		{
			// The preferred certificate could not be located.
			final String errMsg = "The " + certType + " signing certificate could not be located.";
			OptionDialogs.showMessage(errMsg, "CSI - Information", JOptionPane.INFORMATION_MESSAGE);
			signingCert = null;
		}
		catch (final CertificateNotYetValidException e)
		{
			// The preferred certificate is not usable.
			final String errMsg = "The " + certType + " signing certificate is not yet valid.";
			OptionDialogs.showMessage(errMsg, "CSI - Warning", JOptionPane.WARNING_MESSAGE);
			signingCert = null;
		}
		catch (final CertificateExpiredException e)
		{
			// The preferred certificate is not usable.
			final String errMsg = "The " + certType + " signing certificate has expired.";
			OptionDialogs.showMessage(errMsg, "CSI - Warning", JOptionPane.WARNING_MESSAGE);
			signingCert = null;
		}
		finally
		{
			// If no certificate is to be used, then null out the preference.
			if (signingCert == null)
			{
				// Runs whenever no certificate survived, including when none was set, so a
				// rejected preference is never offered again. This happens before any replacement
				// is chosen below.
				if (nonRepudiation)
					CsiPreferences.getInstance().setDefaultNonRepudiationCertificate(null);
				else
					CsiPreferences.getInstance().setDefaultAuthenticationCertificate(null);
			}
		}

		// At this point, signingCert will be null only if:
		//    1) no default cert has been specified for this operation.
		//    2) the default cert has expired or has not reached its valid from date.
		//    3) the default cert could not be found or is not currently usable.
		//    4) the default cert doesn't have the same ABN as the ABN for this transaction.

		// Get the user to specify the default cert if one is not selected already.
		if (signingCert == null)
		{
			// Ensure that the certificate store is up to date.
			try
			{
				// A failed refresh is only logged. Selection continues with whatever the store
				// already holds.
				CertificateStore.getInstance().refreshStore();
			}
			catch (final CertStoreException e)
			{
				Logs.log(CsiLogCategory.STORE_REFRESH, "Unable to refresh CertificateStore", e);
			}

			// Retrieve all valid certificates for this ABN.
			final CertificateCollection allValidSigningCerts = getAllSigningCerts(nonRepudiation, abn);

			// Null means the store could not be read. Both null and empty cancel the operation,
			// and the return value stays null.
			if (allValidSigningCerts == null || allValidSigningCerts.size() == 0)
			{
				// Alert the user and cancel the signing operation...
				final String errMsg = "No valid " + certType + " certificates are available for signing.\n" +
					"Refer to help documentation for certificate import instructions.\n" +
					"The current signing operation will be cancelled.";
				OptionDialogs.showMessage(errMsg, "CSI - Warning", JOptionPane.WARNING_MESSAGE);
				signingCert = null;
			}
			else if (allValidSigningCerts.size() == 1)
			{
				// Use the one cert
				signingCert = allValidSigningCerts.getCertificate(0);
				this.checkSigningCertificateForExpiryWarning(signingCert);
			}
			else
			{
				// Select the preferred one after all.
				if (defaultFound == false)
				{
					final String warningMsg = "A default certificate has not been selected for " + certType +
						" signing.\n" +
						"Please click OK and then select a default certificate.";
					OptionDialogs.showMessage(warningMsg, "CSI - Information",
						JOptionPane.INFORMATION_MESSAGE);
				}

				// Null here means the user cancelled. The preference is saved only for a real
				// selection.
				signingCert = getUserSelectedCertificate(nonRepudiation, abn);

				if (signingCert != null)
				{
					// Set the preferred certificate for all signing operations that do not specify a particular certificate
					if (nonRepudiation)
						CsiPreferences.getInstance().setNonRepudiationCertificate(signingCert);
					else
						CsiPreferences.getInstance().setAuthenticationCertificate(signingCert);
				}
			}
		}

		return signingCert;
	}

	/**
	 * Get a group of certificates for a particular ABN that are usable for non-repudiation or authentication signing.
	 *
	 * @param nonRepudiation Indicates whether the list of digital signing certificate should be for non repudiation
	 *                       operations or for authentication operations.
	 * @param abn The ABN that the supplied certificates must be for.
	 * @return   The valid signing certificates for the ABN, or null.
	 */
	private static CertificateCollection getAllSigningCerts(final boolean nonRepudiation, final String abn)
	{
		// Get the current instance of the CertificateStore
		final CertificateStore certStore = CertificateStore.getInstance();

		CertificateCollection certs = null;

		try
		{
			// Get all valid certificates of the required type.
			if (nonRepudiation)
				certs = certStore.getAllValidNonRepudiationCertificates();
			else
				certs = certStore.getAllValidAuthenticationCertificates();
		}
		catch (final CertStoreException e)
		{
			certs = null;
			Logs.log(CsiLogCategory.CERT_RETRIEVAL, "A problem occured while attempting to getAllCertificates() in " +
				"CertificateSelector.getAllSigningCerts().", e);
		}

		// Filter the signing certificates based on the provided ABN.
		if (certs != null)
			certs = certs.filterOnAbn(abn);

		return certs;
	}

	/**
	 * Warns the user if the signing certificate is about to expire.
	 *
	 * @param signingCert  The digital certificate to be used to sign a file.
	 */
	private void checkSigningCertificateForExpiryWarning(final CsiCertificate signingCert)
	{
		// Check if the signing certificate will expire within the next 2 weeks.
		final long certExpiryDate = signingCert.getNotAfter().getTime();
		// Example: 36 hours left gives 1 whole day, which is below the cutoff, so the message says
		// 36 hours. Remaining time that is already negative gives the "less than 2 hours" message.
		final long now = System.currentTimeMillis();
		if (now + (CERT_EXPIRY_WARNING_PERIOD * MILLISECS_IN_A_DAY) > certExpiryDate)
		{
			String warnMessage;

			// Integer division truncates. 47 hours left gives 1 day, not 2.
			final int daysUntilExpiry = (int)((certExpiryDate - now) / MILLISECS_IN_A_DAY);
			if (daysUntilExpiry >= 2) // Need a cutoff point.
			{
				warnMessage = "The signing certificate will expire in " + daysUntilExpiry + " days.";
			}
			else
			{
				final int hoursUntilExpiry = (int)((certExpiryDate - now) / MILLISECS_IN_AN_HOUR);
				if (hoursUntilExpiry >= 2)
					warnMessage = "The signing certificate will expire in " + hoursUntilExpiry + " hours.";
				else
					warnMessage = "The signing certificate will expire in less than 2 hours.";
			}

			OptionDialogs.showMessage(warnMessage, "CSI - Warning", JOptionPane.WARNING_MESSAGE);
		}
	}

	private CsiCertificate getUserSelectedCertificate(boolean nonRepudiation, String abn)
	{
		CertSelectGui certSelDialog = new CertSelectGui(nonRepudiation, abn);

		CertificateSet2 certSet = certSelDialog.showDialog();
		// A null set means the dialog was cancelled. Otherwise the certificate of the requested
		// type is taken from the chosen set.
		return (certSet == null) ? null : (nonRepudiation ? certSet.getNonRepudiationCertificate() : certSet.getSigningCertificate());
	}

	/**
	 * Determines whether the signing confirmation dialog can be suppressed. This dialog is normally displayed when
	 * getSigningCertificate is called.
	 *
	 * @return True if and only if the signing confirm dialog will be suppressed.
	 */
	private boolean canSuppressSigningConfirmScreen(final boolean nonRepudiation,
		final String termsConditions, final CsiCertificate signingCertificate)
	{
		// Suppression needs every condition to hold: authentication signing, a confirmation window
		// still open, the last operation flagged successful, and the same message (null-safe) and
		// same certificate as last time. Non-repudiation is never suppressed.
		final boolean returnValue = ((signingCertificate != null) &&
			(nonRepudiation == false) &&
			(this.m_signingConfirmTimedOut == false) &&
			(this.m_lastSignOperationSuccessful == true) &&
			(this.m_oldSigningTermsConditions == null ? termsConditions == null
				: this.m_oldSigningTermsConditions.equals(termsConditions)) &&
			(this.m_oldSigningCertificate.equals(signingCertificate)));

		return returnValue;
	}

	/**
	 * Call this method if the signing operation was successful.
	 */
	public void flagSigningOperationAsSuccessful()
	{
		// Record that the last operation was successful.
		this.m_lastSignOperationSuccessful = true;

		// Compute the timeout interval in milliseconds.
		final int timeout = (CsiPreferences.getInstance().getAuthSignConfirmSuppressionTimeout() * 60 * 1000);

		// The preference is in minutes; 5 gives 300,000 ms. Zero closes the suppression window at
		// once, so confirmations are always shown.
		if (timeout == 0) // Sign confirmations are not being suppressed.
		{
			this.m_signingConfirmTimer = null;
			this.timeOutSigningConfirm();
		}
		else
		{
			// Set the timer so that the confirmation returns after a CSI Preferences defined time in minutes.
			this.m_signingConfirmTimer = new TriggerTimer(timeout, new TriggerFlag()
			{
				@Override
				public void trigger()
				{
					// Keeps the flag's own trigger behaviour before closing the suppression
					// window.
					super.trigger();
					CertificateSelector.this.timeOutSigningConfirm();
				}
			});

			// Cleared before start, so a timer that fires immediately still leaves the window
			// closed.
			this.m_signingConfirmTimedOut = false;
			this.m_signingConfirmTimer.start();
		}
	}

	/**
	 * Stops the suppression timer, if it is running, and sets the boolean flag to indicate that the suppression
	 * timer has stopped.
	 */
	private void timeOutSigningConfirm()
	{
		// Stopping and dropping the timer prevents a stale timer from closing a later window. The
		// method is harmless when no timer exists.
		if (this.m_signingConfirmTimer != null)
		{
			this.m_signingConfirmTimer.stop();
			this.m_signingConfirmTimer = null;
		}

		this.m_signingConfirmTimedOut = true;
	}
}
