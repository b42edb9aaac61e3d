package au.gov.briravik.clapi.crypto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PersonalCertTableModel extends CertificateTableModel {

    /**
     * The order of this list is the table's column order, and every instance shares it.
     */
    private final static List COLUMNS;


    static {
        COLUMNS = new ArrayList();

        COLUMNS.add(CertificateColumn.VALID);
        COLUMNS.add(CertificateColumn.STORE);  //Hybrid, hardware or soft
        COLUMNS.add(CertificateColumn.SUBJECT);
        COLUMNS.add(CertificateColumn.ORGANISATION);
        COLUMNS.add(CertificateColumn.ISSUER);
        COLUMNS.add(CertificateColumn.ABN);
        COLUMNS.add(CertificateColumn.CAN);
        COLUMNS.add(CertificateColumn.EXPIRES);
        COLUMNS.add(CertificateColumn.PASSWORD_PROMPT);
    }

    public PersonalCertTableModel(List certSets) {
        super(certSets, COLUMNS);
    }  //public PersonalCertTableModel(List certSets) {

    public PersonalCertTableModel() {
        super(new ArrayList(), COLUMNS);
    }

    /**
	 * <p>This method is necessary to capture and make note of changes in server
	 * password status.</p>
	 *
	 * <p>Rather than to keep track of how the password state may have changed,
	 * this just rechecks every row managed by this model.</p>
	 *
	 * <p>The table is only notified if there's been a change of data.</p>
	 *
	 * @return true if changes are detected and false if no change detected.
	 */
    public boolean updateDisplayInfo() {
        // An empty or null row list reports no change and fires no event.
        if ((this.rows == null) || (this.rows.size() < 1)) {
            return false;
        }

        boolean atLeastOneChange = false;

        for (Iterator i = this.rows.iterator(); i.hasNext();) {
            CertificateSet2 certGroup = (CertificateSet2) i.next();
            // Only each set's confidentiality certificate is checked for a stored password.
            CsiCertificate cer = certGroup.getConfidentialityCertificate();

            boolean hasPassword = ServerPasswords.getInstance().hasPassword(cer);

            if (cer.getCertificateDisplayInfo().updatePasswordStatus(hasPassword)) {
                atLeastOneChange = true;
            }
        }  //for (Iterator i = this.rows.iterator(); i.hasNext();) {

        // One event covers all rows, however many changed.
        if (atLeastOneChange) {
            this.fireTableDataChanged();
        }

        return atLeastOneChange;
    }  //public boolean updateDisplayInfo() {

    public CsiCertificate getCertificate(int row) {
        // Cell data for a row always comes from the set's confidentiality certificate.
        return this.getRow(row).getConfidentialityCertificate();
    }
}  //public final class PersonalCertTableModel extends CertificateTableModel {
