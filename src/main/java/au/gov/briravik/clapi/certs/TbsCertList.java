package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.AbstractTime;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.SequenceOf;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRLEntry;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class for holding TBS from a CRL
 */
public final class TbsCertList extends ASN1Sequence {

	/**
	 * Constructor.
	 */
	public TbsCertList() {
		// Component order follows TBSCertList. version, nextUpdate, crlEntries and crlExtensions
		// may be absent, and the getters test exists for all of them except version.
		addComponent(new Optional(new Asn1Integer()), "version");
		addComponent(new AlgorithmIdentifier(), "signature");
		addComponent(new Name(), "issuer");
		addComponent(new Time(), "thisUpdate");
		addComponent(new Optional(new Time()), "nextUpdate");
		addComponent(new Optional(new SequenceOf(CsiX509CRLEntry.class)), "crlEntries");
		// crlExtensions carries an explicit [0] tag around Extensions.
		addComponent(new Optional(new ASN1Explicit(new Extensions(), 0)), "crlExtensions");
	}

	//
	// X509 Methods.
	//

	/**
	 * Method to get the principal from this CRL.
	 * 
	 * @return The name of the CA that issued this CRL.
	 */
	public Principal getIssuer() {
		return (Name) getComponent("issuer");
	}

	/**
	 * Method to answer the next update date.
	 * 
	 * @return The date on or after which the next CRL will be available, null
	 *         if absent.
	 */
	public Date getNextUpdate() {
		Optional option = (Optional) getComponent("nextUpdate");
		if (option.exists) {
			return ((AbstractTime) option.getPrimitive()).value.getTime();
		}
		return null;
	}

	/**
	 * Method to answer the current update date.
	 * 
	 * @return The issue date of this CRL.
	 */
	public Date getThisUpdate() {
		return ((AbstractTime) ((Time) getComponent("thisUpdate")).getPrimitive()).value.getTime();
	}

	/**
	 * Method to answer the version of this CRL.
	 * 
	 * @return the version number.
	 */
	public int getVersion() {
		// The encoded value is one less than the version name, so a v2 CRL holds 1.
		return ((Asn1Integer) getComponent("version").getPrimitive()).value.intValue();
	}

	/**
	 * Method to answer the CRL entry for a particular serial number.
	 * @param serialNumber
	 *            The serial ID of the certificate to look up.
	 * @return the entry, or null if it doesn't exist.
	 */
	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		if (serialNumber == null) {
			throw new IllegalArgumentException("TbsCertList.getRevokedCertificate(BigInteger) - The supplied BigInteger is null.");
		}

		Optional option = (Optional) getComponent("crlEntries");
		if (option.exists) {
			Iterator iterator = ((SequenceOf) option.getPrimitive()).iterator();
			while (iterator.hasNext()) {
				X509CRLEntry entry = (X509CRLEntry) iterator.next();
				// This is a linear scan. The first entry with an equal serial is returned, and
				// null when there are no entries or none match.
				if (entry.getSerialNumber().equals(serialNumber)) {
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * Method to get the revoked certificates whose revocation date is already
	 * past.
	 * 
	 * @return The revoked certificates, the set may be empty.
	 */
	public Set/* of X509CRL Entries */getRevokedCertificates() {
		Optional option = (Optional) getComponent("crlEntries");
		TreeSet/* of X509CRL Entries */entries = new TreeSet/* of X509CRL Entries */();
		if (option.exists) {
			Iterator iterator = ((SequenceOf) option.getPrimitive()).iterator();
			while (iterator.hasNext()) {
				X509CRLEntry entry = (X509CRLEntry) iterator.next();
				// Date.compareTo gives -1 only for a strictly earlier date, so entries revoked at
				// or after the current instant are left out.
				if (entry.getRevocationDate().compareTo(new Date()) == -1) {
					// The TreeSet orders by CsiX509CRLEntry.compareTo, so entries sharing a serial
					// collapse to the first one seen.
					entries.add(entry);
				}
			}
		}
		return entries;
	}

	/**
	 * Method to answer the list of OIDs which are marked critical.
	 * 
	 * @return The list of OIDs marked critical, the list may be empty.
	 */
	public Set getCriticalExtensionOIDs() {
		Optional option = (Optional) getComponent("crlExtensions");
		if (option.exists) {
			return ((Extensions) option.getPrimitive()).getCriticalExtensionOIDs();
		}
		// With no CRL extensions a new empty set is returned, never null.
		return new TreeSet();
	}

	/**
	 * Method to answer the list of OIDs which are marked non-critical.
	 * 
	 * @return The list of OIDs marked non-critical, the list may be empty.
	 */
	public Set getNonCriticalExtensionOIDs() {
		Optional option = (Optional) getComponent("crlExtensions");
		if (option.exists) {
			return ((Extensions) option.getPrimitive()).getNonCriticalExtensionOIDs();
		}
		return new TreeSet();
	}

	/**
	 * Method to retrieve a particular extension.
	 * 
	 * @param oid
	 *            The OID to retrieve.
	 * @return The extension value as a byte array, null if not found.
	 */
	public byte[] getExtensionValue(String oid) {
		if (oid == null) {
			throw new IllegalArgumentException("TbcCertList.getExtensionValue(String) - The supplied String is null.");
		}

		Optional option = (Optional) getComponent("crlExtensions");
		if (option.exists) {
			Iterator iterator = ((Extensions) option.getPrimitive()).iterator();
			while (iterator.hasNext()) {
				Extension extension = (Extension) iterator.next();
				if (extension.getExtensionOID().equals(oid)) {
					return extension.getExtensionValue().getBytes();
				}
			}
		}
		return null;
	}

	/**
	 * Method to tell if this CRL has one or more unsupported entries marked
	 * critical.
	 * 
	 * @return True if we should fail the CRL, false if otherwise.
	 */
	public boolean hasUnsupportedCriticalExtension() {
		// The CRL extensions of RFC 5280 are known; any other critical one fails the CRL.
		Set critical = getCriticalExtensionOIDs();
		// Any critical OID not in this list makes the CRL fail. A CRL without extensions passes.
		critical.removeAll(Arrays.asList(new String[] {"2.5.29.18", "2.5.29.20", "2.5.29.27", "2.5.29.28", "2.5.29.35", "2.5.29.46", "1.3.6.1.5.5.7.1.1"}));
		return !critical.isEmpty();
	}
}
