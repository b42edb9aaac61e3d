/*
 * Orders certificates so that more capable ones sort first: non-repudiation signing is checked
 * first, then authentication signing, then encryption. A later check runs only when the earlier
 * one ties, and a certificate equal on all three compares as 0.
 */
package au.gov.briravik.clapi.utils;

import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.util.Comparator;

/**
 * Comparator used for determining the priority of certificates.
 */
public final class CertificatePriorityComparator implements Comparator {
	private static CertificatePriorityComparator instance = null;

	/**
	 * Every caller shares one instance, which is created on the first call.
	 */
	public static CertificatePriorityComparator getInstance() {
		if (instance == null)
			instance = new CertificatePriorityComparator();

		return instance;
	}

	private CertificatePriorityComparator() {
		super();
	}

	public int compare(Object obj1, Object obj2) {
		return compareNonRepudiation((CsiCertificate) obj1, (CsiCertificate) obj2);
	}

	private int compareNonRepudiation(CsiCertificate cert1, CsiCertificate cert2) {
		// A negative result puts cert1 earlier. For example, if cert1 can do non-repudiation
		// signing and cert2 cannot, the result is -1 whatever their other capabilities.
		if (cert1.canDoNonRepudiationSigning() && cert2.canDoNonRepudiationSigning() == false)
			return -1;
		if (cert1.canDoNonRepudiationSigning() == false && cert2.canDoNonRepudiationSigning())
			return 1;
		return compareAuthentication(cert1, cert2);
	}

	private int compareAuthentication(CsiCertificate cert1, CsiCertificate cert2) {
		if (cert1.canDoAuthenticationSigning() && cert2.canDoAuthenticationSigning() == false)
			return -1;
		if (cert1.canDoAuthenticationSigning() == false && cert2.canDoAuthenticationSigning())
			return 1;
		return compareEncryption(cert1, cert2);
	}

	private int compareEncryption(CsiCertificate cert1, CsiCertificate cert2) {
		if (cert1.canDoEncryption() && cert2.canDoEncryption() == false)
			return -1;
		if (cert1.canDoEncryption() == false && cert2.canDoEncryption())
			return 1;
		return 0;
	}
}
