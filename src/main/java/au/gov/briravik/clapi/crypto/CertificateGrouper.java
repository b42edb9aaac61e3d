/*
 * Builds groups of a user's certificates, each a CertificateSet2 with signing, non-repudiation and
 * confidentiality slots, and filters or searches those groups. Certificates come from the token
 * stores chosen in preferences or from a caller's collection. buildGroups removes certificates
 * with no usable key usage, splits the rest by store type, issuer DN and subject DN, and clusters
 * each set by notBefore time. createGroup then fills the slots from each certificate's usage
 * flags. The class is an eagerly created singleton with no instance state.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.utils.CertificatePriorityComparator;
import au.gov.briravik.common.utils.AbstractSettings;
import au.gov.briravik.common.utils.CsiPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CertificateGrouper
{
	public static final int SLOT_AUTHENTICATION = 0;

	public static final int SLOT_NON_REPUDIATION = 1;

	public static final int SLOT_ENCRYPTION = 2;

	public static final int SLOT_UNUSED = 3;

	/**
	 * Bit values match the usage weights summed in createGroup: authentication 1, non-repudiation
	 * 2, encryption 4.
	 */
	public static final int FILTER_AUTHENTICATION = 0x1;

	public static final int FILTER_NON_REPUDIATION = 0x2;

	public static final int FILTER_ENCRYPTION = 0x4;

	/**
	 * 1000 * 60 * 5 = 300000 ms, five minutes; the comparison is strict, so starts exactly five
	 * minutes apart are not close.
	 */
	public static final int NOT_BEFORE_WINDOW_MS = 1000 * 60 * 5;

	private static final CertificateGrouper INSTANCE = new CertificateGrouper();

	public static CertificateGrouper getInstance()
	{
		return INSTANCE;
	}

	private CertificateGrouper()
	{
	}

	/**
	 * Store choices come from CsiPreferences, and the token list is never forced to reload because
	 * false is passed.
	 */
	public List groupCurrentCertificates()
	{
		AbstractSettings preferences = CsiPreferences.getInstance();
		return groupCertificates(preferences.isUseCsiStore(), preferences.isUseCapiStore(), preferences
				.isUsePkcs11Store(), false);
	}

	public List groupCertificates(boolean collectDefaultStore, boolean collectWinStore, boolean collectPluggedInStore,
			boolean reloadListFromTokens)
	{
		return buildGroups(AllTokens.getInstance().getCertificatesFromTokens(collectDefaultStore, collectWinStore,
				collectPluggedInStore, reloadListFromTokens));
	}

	/**
	 * Certificates with no signing or encryption usage are removed through this collection's
	 * iterator during grouping.
	 */
	public List groupCertificates(CertificateCollection certs)
	{
		return buildGroups(certs);
	}

	private List buildGroups(CertificateCollection certs)
	{
		/*
		 * Certificates are first split by store, then by issuer, then by subject. Each such set is then grouped by
		 * the start of validity: certificates starting within NOT_BEFORE_WINDOW_MS of each other form one group.
		 * If a set holds certificates of equal priority issued together, or a group holds more than one certificate
		 * with several key usages, each certificate gets a group of its own.
		 */
		List groups = new LinkedList();
		// Drop certificates that can neither sign nor encrypt
		Iterator iter = certs.iterator();
		CsiCertificate currentCert = null;
		// Removal goes through the iterator so the walk is not disturbed while elements are
		// dropped.
		while (iter.hasNext())
		{
			currentCert = (CsiCertificate) iter.next();

			if (!currentCert.canDoAuthenticationSigning() && !currentCert.canDoEncryption() && !currentCert.canDoNonRepudiationSigning())
				iter.remove();
		}

		List byIdentity = groupByIdentity(certs);
		List sameIdentities;
		for (Iterator byIdentityIter = byIdentity.iterator(); byIdentityIter.hasNext();)
		{
			sameIdentities = (List) byIdentityIter.next();
			// One close pair of equal priority is enough to split every certificate of this
			// identity into its own group, including certificates outside that pair.
			if (hasSameIssuingPeriod(sameIdentities))
			{
				// Certificates of equal priority issued together: one group per certificate.
				for (iter = sameIdentities.iterator(); iter.hasNext();)
				{
					List certList = new LinkedList();
					certList.add(iter.next());
					groups.add(createGroup(certList));
					iter.remove();
				}
			}
			else
			{
				while (sameIdentities.size() > 0)
				{
					List certList;
					// List of certs close to one another by issue period.
					CsiCertificate master = (CsiCertificate) sameIdentities.remove(0);
					certList = findRelated(master, sameIdentities);
					// The master is added last, so in createGroup it overwrites earlier
					// single-usage certificates in its slot, while multi-usage certificates only
					// fill empty slots.
					certList.add(master);
					if (hasSeveralUsages(certList))
					{
						// Several multi-usage certificates: one group per certificate.
						for (iter = certList.iterator(); iter.hasNext();)
						{
							List singleCert = new LinkedList();
							CsiCertificate oneCert = (CsiCertificate) iter.next();
							singleCert.add(oneCert);
							groups.add(createGroup(singleCert));
							// Related certificates are still in sameIdentities because findRelated
							// does not remove them; removing them here stops them being grouped
							// again.
							sameIdentities.remove(oneCert);
							iter.remove();
						}
					}
					else
					{
						groups.add(createGroup(certList));
						// Removing the grouped certificates shrinks the list so the while loop
						// ends.
						sameIdentities.removeAll(certList);
					}
				}
			}
		}
		return groups;
	}

	private List findRelated(CsiCertificate master, List sameIdentities)
	{
		List certList = new LinkedList();
		// collect the other certs whose validity starts close to the master's
		for (Iterator certsByIdentityIter = sameIdentities.iterator(); certsByIdentityIter.hasNext();)
		{
			CsiCertificate oneCertByIdentity = (CsiCertificate) certsByIdentityIter.next();
			// A certificate equal to the master is not gathered, so it stays in the list and
			// becomes a later master.
			if (oneCertByIdentity.equals(master))
				continue;

			if (isNotBeforeClose(master, oneCertByIdentity))
			{
				certList.add(oneCertByIdentity);
			}
		}
		return certList;
	}

	/**
	 * True if two certificates start within the window of each other and have equal priority.
	 */
	private boolean hasSameIssuingPeriod(List certList)
	{
		CsiCertificate[] cs = (CsiCertificate[]) certList.toArray(new CsiCertificate[certList.size()]);
		for (int i = 0; i < cs.length; i++)
		{
			// Starting j at i + 1 checks each unordered pair once; lists of zero or one
			// certificate return false.
			for (int j = i + 1; j < cs.length; j++)
			{
				if (j != i)
				{
					if (isNotBeforeClose(cs[i], cs[j]))
					{
						// A result of zero means the comparator ranks both certificates equally.
						if (CertificatePriorityComparator.getInstance().compare(cs[i], cs[j]) == 0)
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isNotBeforeClose(CsiCertificate master, CsiCertificate cert)
	{
		// getTime gives milliseconds, and the absolute value makes the test symmetric in its
		// arguments.
		return Math.abs(master.getNotBefore().getTime() - cert.getNotBefore().getTime()) < NOT_BEFORE_WINDOW_MS;
	}

	private List groupByIdentity(CertificateCollection certs)
	{
		// Each level regroups the lists from the level before, so every final list shares store
		// type, issuer DN and subject DN; the order of lists follows HashMap values and is not
		// fixed.
		Collection bySource = groupBy(certs.getInternalCollection(), new CertificateKeyFunction()
		{
			public Object keyOf(CsiCertificate cert)
			{
				return cert.getStoreType();
			}
		});
		List byIssuer = new LinkedList();

		for (Iterator iter = bySource.iterator(); iter.hasNext();)
		{
			List inSource = (List) iter.next();
			Collection newIssuers = groupBy(inSource, new CertificateKeyFunction()
			{
				public Object keyOf(CsiCertificate cert)
				{
					return cert.getIssuerDN();
				}
			});
			byIssuer.addAll(newIssuers);
		}
		List byHolder = new LinkedList();

		for (Iterator iter = byIssuer.iterator(); iter.hasNext();)
		{
			List issuedBy = (List) iter.next();
			Collection sameHolder = groupBy(issuedBy, new CertificateKeyFunction()
			{
				public Object keyOf(CsiCertificate cert)
				{
					return cert.getSubjectDN();
				}
			});
			byHolder.addAll(sameHolder);
		}
		return byHolder;
	}

	/**
	 * Splits the certificates into lists sharing the same key, emptying the given collection.
	 */
	private Collection groupBy(Collection certs, CertificateKeyFunction certFunction)
	{
		// Keys are matched with the returned objects' equals and hashCode; HashMap also accepts a
		// null key, so certificates with a null key share one list.
		Map grouped = new HashMap();

		for (Iterator iter = certs.iterator(); iter.hasNext();)
		{
			CsiCertificate cert = (CsiCertificate) iter.next();
			Object key = certFunction.keyOf(cert);
			List group;

			if (grouped.containsKey(key))
			{
				group = (List) grouped.get(key);
			}
			else
			{
				group = new LinkedList();
				grouped.put(key, group);
			}
			group.add(cert);
			// Iterator.remove needs a modifiable collection; otherwise it throws
			// UnsupportedOperationException.
			iter.remove();
		}
		return grouped.values();
	}

	private CertificateSet2 createGroup(List certs)
	{
		CertificateSet2 certificateSet = new CertificateSet2();
		int keyPairCount = 0;
		for (Iterator iter = certs.iterator(); iter.hasNext();)
		{
			// Usages are summed as bits: authentication 1, non-repudiation 2, encryption 4; for
			// example non-repudiation plus encryption gives 6.
			int theseUsages = 0;
			CsiCertificate certificate = (CsiCertificate) iter.next();
			if (certificate.canDoNonRepudiationSigning())
				theseUsages += 2;

			if (certificate.canDoEncryption())
				theseUsages += 4;

			if (certificate.canDoAuthenticationSigning())
				theseUsages++;

			switch (theseUsages)
			{
				// Single-usage values 1, 2 and 4 always overwrite their slot, so the last such
				// certificate in the list wins.
				case 1:
					certificateSet.setSigningCertificate(certificate);
					continue;
				case 2:
					certificateSet.setNonRepudiationCertificate(certificate);
					continue;
				// Multi-usage values only fill slots still empty, so the first such certificate
				// keeps each slot.
				case 3:
					if (certificateSet.getSigningCertificate() == null)
						certificateSet.setSigningCertificate(certificate);
					if (certificateSet.getNonRepudiationCertificate() == null)
						certificateSet.setNonRepudiationCertificate(certificate);
					keyPairCount++;
					continue;
				case 4:
					certificateSet.setConfidentialityCertificate(certificate);
					continue;
				case 5:
					if (certificateSet.getSigningCertificate() == null)
						certificateSet.setSigningCertificate(certificate);
					if (certificateSet.getConfidentialityCertificate() == null)
						certificateSet.setConfidentialityCertificate(certificate);
					keyPairCount++;
					continue;
				case 6:
					if (certificateSet.getConfidentialityCertificate() == null)
						certificateSet.setConfidentialityCertificate(certificate);
					if (certificateSet.getNonRepudiationCertificate() == null)
						certificateSet.setNonRepudiationCertificate(certificate);
					keyPairCount++;
					continue;
				// Value 0 matches no case; buildGroups removes such certificates before grouping.
				case 7:
					if (certificateSet.getConfidentialityCertificate() == null)
						certificateSet.setConfidentialityCertificate(certificate);
					if (certificateSet.getNonRepudiationCertificate() == null)
						certificateSet.setNonRepudiationCertificate(certificate);
					if (certificateSet.getSigningCertificate() == null)
						certificateSet.setSigningCertificate(certificate);
					keyPairCount++;
					continue;
			}
		}
		return certificateSet;
	}

	/**
	 * Groups are kept when the chosen slot is filled; an unknown slot, such as SLOT_UNUSED,
	 * returns the same list object, otherwise a new ArrayList is returned.
	 */
	public List filterBySlot(List certs, int slot)
	{
		List filteredCerts = new ArrayList();
		CertificateSet2 group;
		switch (slot)
		{
			case SLOT_AUTHENTICATION:
				for (Iterator iter = certs.iterator(); iter.hasNext();)
				{
					group = (CertificateSet2) iter.next();
					if (group.getSigningCertificate() != null)
						filteredCerts.add(group);
				}
				break;
			case SLOT_NON_REPUDIATION:
				for (Iterator iter = certs.iterator(); iter.hasNext();)
				{
					group = (CertificateSet2) iter.next();
					if (group.getNonRepudiationCertificate() != null)
						filteredCerts.add(group);
				}
				break;
			case SLOT_ENCRYPTION:
				for (Iterator iter = certs.iterator(); iter.hasNext();)
				{
					group = (CertificateSet2) iter.next();
					if (group.getConfidentialityCertificate() != null)
						filteredCerts.add(group);
				}
				break;
			default:
				filteredCerts = certs;
		}
		return filteredCerts;
	}

	public List filterByAbn(List certs, String abn)
	{
		// Null or empty ABN means no filtering, and the caller's list itself is returned.
		if (abn == null || abn.equals(""))
			return certs;

		List filteredCerts = new LinkedList();
		for (Iterator i = certs.iterator(); i.hasNext();)
		{
			CertificateSet2 group = (CertificateSet2) i.next();
			// The match is exact and case-sensitive against the primary certificate's ABN.
			if (group.getPrimaryCertificate().getAbn().equals(abn))
			{
				filteredCerts.add(group);
			}
		}
		return filteredCerts;
	}

	public CertificateSet2 findByName(String firstName, String middleNames, String surname)
	{
		CertificateSet2 certS = null;
		// Parts are joined by single spaces, so empty middle names give a double space, as in
		// "Jane  Citizen", and StringBuffer appends a null part as the text null.
		StringBuffer sb = new StringBuffer();
		sb.append(firstName).append(" ");
		sb.append(middleNames).append(" ");
		sb.append(surname);
		String fullName = sb.toString();
		// Groups are rebuilt from the stores on every call; the first matching group in list order
		// is returned, or null if none matches.
		List allCerts = groupCurrentCertificates();

		for (Iterator iterator = allCerts.iterator(); iterator.hasNext();)
		{
			CertificateSet2 group = (CertificateSet2) iterator.next();
			PersonalCertGroupDisplayInfo view = group.getStoreView();

			if (view.matchesText(fullName))
			{
				certS = group;
				break;
			}
		}
		return certS;
	}

	/**
	 * Determines whether more than one of the certificates has several key usages.
	 *
	 * @param certificates the certificates to apply the calculation to
	 * @return true if more than one certificate has several key usages
	 */
	private boolean hasSeveralUsages(List certificates)
	{
		int keyPairCount = 0;
		for (Iterator iter = certificates.iterator(); iter.hasNext();)
		{
			int theseUsages = 0;
			CsiCertificate certificate = (CsiCertificate) iter.next();
			if (certificate.canDoNonRepudiationSigning())
				theseUsages += 2;

			if (certificate.canDoEncryption())
				theseUsages += 4;

			if (certificate.canDoAuthenticationSigning())
				theseUsages++;

			// Only sums with two or more bits, 3, 5, 6 and 7, count; for example usages 3 and 4
			// give a count of 1 and false, while two certificates of 5 give true.
			switch (theseUsages)
			{
				case 3:
				case 5:
				case 6:
				case 7:
					keyPairCount++;
					continue;
			}
		}
		if (keyPairCount > 1)
			return true;
		else
			return false;
	}
}
