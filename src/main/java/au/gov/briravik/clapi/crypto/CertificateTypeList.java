/*
 * Table model whose columns start from a fixed default list and can be extended per instance with
 * addType.
 */
package au.gov.briravik.clapi.crypto;

import java.util.ArrayList;
import java.util.List;

public class CertificateTypeList extends CertificateTableModel
{

	/**
	 * Shared default columns in display order, copied for each instance.
	 */
	private static final List defaultTypes = new ArrayList();

	static
	{
		defaultTypes.add(CertificateColumn.VALID);
		defaultTypes.add(CertificateColumn.SUBJECT);
		defaultTypes.add(CertificateColumn.ORGANISATION);
		defaultTypes.add(CertificateColumn.ISSUER);
		defaultTypes.add(CertificateColumn.ABN);
		defaultTypes.add(CertificateColumn.CAN);
		defaultTypes.add(CertificateColumn.EXPIRES);
	}

	private final List types;

	public CertificateTypeList(List elements)
	{
		// The copy keeps addType on one instance from changing the shared defaults.
		this(elements, new ArrayList(defaultTypes));
	}

	private CertificateTypeList(List elements, List types)
	{
		super(elements, types);
		// The same list object goes to the superclass and is kept here, so addType appends to the
		// list the superclass received.
		this.types = types;
	}

	public void addType(CertificateColumn cert)
	{
		types.add(cert);
	}
}
