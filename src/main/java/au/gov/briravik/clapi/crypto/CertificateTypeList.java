package au.gov.briravik.clapi.crypto;

import java.util.ArrayList;
import java.util.List;

public class CertificateTypeList extends CertificateTableModel
{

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

	public CertificateTypeList(List elements)
	{
		super(elements, defaultTypes);
	}

	public void addType(CertificateColumn cert)
	{
		defaultTypes.add(cert);
	}
}
