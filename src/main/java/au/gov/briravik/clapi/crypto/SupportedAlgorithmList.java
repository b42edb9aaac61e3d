package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.utils.CsiPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Certificate table model with the default set of columns.
 */
public class SupportedAlgorithmList extends au.gov.briravik.clapi.crypto.CertificateTableModel {

	/**
	 * Column order in this list is the order of the table's columns; the one list is shared by
	 * every instance.
	 */
	private static final List algos = new ArrayList();

	static {

		// Set the default columns
		algos.add(au.gov.briravik.clapi.crypto.CertificateColumn.VALID);
		algos.add(au.gov.briravik.clapi.crypto.CertificateColumn.SUBJECT);
		algos.add(au.gov.briravik.clapi.crypto.CertificateColumn.ORGANISATION);
		algos.add(au.gov.briravik.clapi.crypto.CertificateColumn.ABN);
		algos.add(au.gov.briravik.clapi.crypto.CertificateColumn.EXPIRES);
		algos.add(au.gov.briravik.clapi.crypto.CertificateColumn.ISSUER);
		algos.add(au.gov.briravik.clapi.crypto.CertificateColumn.STORE);
		algos.add(au.gov.briravik.clapi.crypto.CertificateColumn.AUTHENTICATION_SIGNING);
		algos.add(au.gov.briravik.clapi.crypto.CertificateColumn.NON_REPUDIATION_SIGNING);
		algos.add(au.gov.briravik.clapi.crypto.CertificateColumn.ENCRYPTION);
	}

	/**
	 * Create an instance.
	 */
	public SupportedAlgorithmList() {
		// Rows start empty until refreshPolicy() fills them.
		super(new ArrayList(), algos);
	}

	/**
	 * Refresh the certificate rows from the stores enabled in preferences.
	 */
	public void refreshPolicy() {

		// Get the enabled stores from preferences
		boolean usePkcs11 = CsiPreferences.getInstance().isUsePkcs11Store();
		boolean useCapi = CsiPreferences.getInstance().isUseCapiStore();
		// Only the CAPI and PKCS #11 flags come from preferences; the first and last arguments are
		// fixed at true and false.
		setRows(au.gov.briravik.clapi.crypto.CertificateGrouper.getInstance().groupCertificates(
            true, useCapi, usePkcs11, false));
	}
}
