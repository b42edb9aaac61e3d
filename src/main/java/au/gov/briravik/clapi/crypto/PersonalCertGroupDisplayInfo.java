/*
 * Holds what a table row and a text search need for one certificate group. The constructor builds
 * a lowercase search text from the group's primary certificate and takes one usage icon from each
 * of the group's three slot certificates. matchesText searches that text, and getLabel serves the
 * icons for columns 9 to 11 and the primary certificate's labels for the rest.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.utils.Utils;

import java.text.SimpleDateFormat;

import javax.swing.JLabel;

public class PersonalCertGroupDisplayInfo
{
	private CertificateDisplayInfo certDisplayInfo = null;

	private String searchText = null;

	/**
	 * Icons stay blank labels when the group lacks the matching certificate.
	 */
	private JLabel encryptionIcon = CertificateDisplayInfo.BLANK_LABEL;

	private JLabel authenticationIcon = CertificateDisplayInfo.BLANK_LABEL;

	private JLabel nonRepudiationIcon = CertificateDisplayInfo.BLANK_LABEL;

	private boolean selectable = false;

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");

	PersonalCertGroupDisplayInfo(CertificateSet2 certSet)
	{
		if (certSet == null)
			throw new IllegalArgumentException("PersonalCertGroupDisplayInfo(PersonalCertGroup): PersonalCertGroup is null.");
		selectable = certSet.isWithinValidityRange();
		CsiCertificate primary = certSet.getPrimaryCertificate();
		certDisplayInfo = primary.getCertificateDisplayInfo();
		// The ABN appears both raw and formatted, so either form matches a search; the expiry date
		// uses a two-digit year.
		searchText = primary.getSubjectCommonName() + " " + primary.getSubjectOrganisation() + " " + primary.getAbn() + " "
						+ Utils.formatAbn(primary.getAbn()) + " " + primary.getIssuerCommonName() + " "
						+ dateFormat.format(primary.getNotAfter());

		searchText = searchText.toLowerCase();

		CsiCertificate encryption = certSet.getSigningCertificate();
		if (encryption != null)
			encryptionIcon = (JLabel) encryption.getCertificateDisplayInfo().getLabel(9);

		CsiCertificate authentication = certSet.getNonRepudiationCertificate();
		if (authentication != null)
			authenticationIcon = (JLabel) authentication.getCertificateDisplayInfo().getLabel(10);

		CsiCertificate nonRepudiation = certSet.getConfidentialityCertificate();
		if (nonRepudiation != null)
			nonRepudiationIcon = (JLabel) nonRepudiation.getCertificateDisplayInfo().getLabel(11);
	}

	public boolean matchesText(String pattern)
	{
		// Case-insensitive substring test; an empty pattern matches every group.
		return searchText.indexOf(pattern.toLowerCase()) != -1;
	}

	Object getLabel(int column)
	{
		// Columns 9 to 11 show the usage icons of the group; the rest come from the primary certificate.
		if (column >= 9)
		{
			switch (column)
			{
				case 9:
					return encryptionIcon;
				case 10:
					return authenticationIcon;
				case 11:
					return nonRepudiationIcon;
				// Columns above 11 get a fresh empty label.
				default:
					return new JLabel();
			}
		}
		return certDisplayInfo.getLabel(column);
	}

	void setLabel(Object display, int column)
	{
		certDisplayInfo.setLabel(display, column);
	}

}
