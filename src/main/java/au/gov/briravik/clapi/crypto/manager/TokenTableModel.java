package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.crypto.PKCS11Exception;
import au.gov.briravik.clapi.crypto.PKCS11Module;
import au.gov.briravik.clapi.crypto.PKCS11Slot;
import au.gov.briravik.clapi.crypto.PKCS11TokenInfo;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * The table model for the PKCS#11 token configuration (as represented on the ConfigurationChooserDialog). 
 */
final class TokenTableModel extends AbstractTableModel {
	/**
	 * Column 4 is read by getInterfaceFile, so reordering these names requires changing that index
	 * too.
	 */
	final String[] columnNames = {"Manufacturer", "Model", "Serial number", "Label", "Interface file"};
	Object[][] data;
	String[] identifiers;


	/**
	 * Creates a new instance of TokenTableModel.
	 */
	TokenTableModel() {
		super();
		// The model starts empty so row and column queries work before the first refresh.
		setTokens(null);
	}

	/**
	 * Sets the list of tokens to be presented by the model.
	 * @param pkcs11FilesToCheck An array of filenames for PKCS#11 library interface files (of type .dll 
	 * or .so).  If this value is null, then an empty model will be created.
	 */
	public void setTokens(String[] pkcs11FilesToCheck) {
		// use intermediary lists to store the token setup details, and then convert them to an array when done
		ArrayList interfaceFileList = new ArrayList(10);
		ArrayList tokenList = new ArrayList(10);

		// go through each PKCS#11 DLL, and create new objects from it
		if ((pkcs11FilesToCheck != null) && (pkcs11FilesToCheck.length > 0)) {
			for (int i=0; i < pkcs11FilesToCheck.length; i++) {
				String pkcs11Dll = pkcs11FilesToCheck[i];
				try {
					PKCS11Module pkcs11Module = PKCS11Module.getInstance(pkcs11Dll);
					if (pkcs11Module != null) {
						// check for the number of slots for this module, and their contents
						int noOfSlots = pkcs11Module.getNumberOfSlots();
						if (noOfSlots > 0) {
							for (int j=0; j < noOfSlots; j++) {
								PKCS11Slot slot = pkcs11Module.getPKCS11Slot(j);
								// Both lists grow in step with one entry per slot, so index i
								// refers to the same slot in each. A library with three slots
								// gives three rows naming the same file.
								interfaceFileList.add(pkcs11Dll);
								tokenList.add(slot.getTokenInfo());
							}
						}
					}
				} catch (PKCS11Exception ex) {
					// libraries that cannot be used are left out of the table
				}
			}
		}

		// The arrays are rebuilt on every call, and identifiers[i] belongs to data[i].
		data = new Object[tokenList.size()][columnNames.length];
		identifiers = new String[tokenList.size()];
		if (tokenList.size() > 0) {
			for (int i=0; i < tokenList.size(); i++) {
				PKCS11TokenInfo token = (PKCS11TokenInfo)tokenList.get(i);
				String tokenFile = (String)interfaceFileList.get(i);
				int colNo = 0;
				data[i][colNo++] = token.getManufacturerID().trim();
				data[i][colNo++] = token.getModel().trim();
				data[i][colNo++] = token.getSerialNumber().trim();
				data[i][colNo++] = token.getLabel().trim();
				data[i][colNo++] = tokenFile;
				identifiers[i] = token.getPkcs11Identifier(tokenFile);
			}
		}

		// notify all listeners that the table contents have changed
		this.fireTableDataChanged();
	}

	/**
	 * Gets the number of columns in the table.
	 */
	public int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * Gets the number of rows in the table.
	 */
	public int getRowCount() {
		return data.length;
	}

	/**
	 * Gets the column name for the specified column number (for display in the table's header).
	 */
	public String getColumnName(int col) {
		return columnNames[col];
	}

	/**
	 * Gets the cell value for the specified row and column indices (as required by JTable).
	 */
	public Object getValueAt(int row, int col) {
		return data[row][col];
	}

	/**
	 * Returns the class of the value in the first row of the column, or String when there are no rows.
	 */
	public Class getColumnClass(int columnIndex) {
		if (data.length == 0) {
			return String.class;
		}
		// Every cell holds a String, so this returns String.class in practice.
		return getValueAt(0, columnIndex).getClass();
	}

	/**
	 * Returns the module-independent token identifier for the specified row.
	 * @param rowIndex The row index of the cell to query
	 * @return The module-independent token identifier for the specified row
	 */
	public String getIdentifier(int rowIndex) {
		return identifiers[rowIndex];
	}

	/**
	 * Returns the PKCS#11 interface file for the specified row.
	 * @param rowIndex The row index of the cell to query
	 * @return The PKCS#11 interface file for the specified row
	 */
	public String getInterfaceFile(int rowIndex) {
		return (String)data[rowIndex][4];
	}
}
