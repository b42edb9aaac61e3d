/*
 * Keeps an insertion-ordered, synchronized list of CsiCertificate objects and offers lookups by
 * fingerprint, subject or issuer, chain building and checking, filtering, and PKCS#7
 * certificate-only encoding and decoding. getCertificateChain builds chains by repeatedly asking
 * getIssuerCertificate for the next signer. It accepts that signer only when chainSegmentIsValid
 * confirms the signature, key-usage flag 5 and enough basic-constraints depth. Sorting, filtering
 * and chain building return new collections, except that filterOnAbn returns this same instance
 * when it has nothing to filter.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.ASN1Constructed;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.SetOf;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.packaging.cms.SignedCmsInputStream;
import au.gov.briravik.clapi.packaging.cms.full.CertificateSet;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Logs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class CertificateCollection
{

	public CertificateCollection()
	{
	}

	/**
	 * A null certificate is rejected here, whereas addCertificate would silently ignore it.
	 */
	public CertificateCollection(CsiCertificate certificate)
	{
		if (certificate == null)
			throw new IllegalArgumentException("CertificateCollection(CsiCertificate) - The supplied CsiCertificate is null.");
		addCertificate(certificate);
	}

	/**
	 * Only the array itself must be non-null; addCertificate skips null entries inside it and
	 * filters same-store duplicates.
	 */
	public CertificateCollection(CsiCertificate certificates[])
	{
		if (certificates == null)
		{
			throw new IllegalArgumentException("CertificateCollection(CsiCertificate[]) - The supplied CsiCertificate[] is null.");
		} else
		{
			addAll(certificates);
			return;
		}
	}

	/**
	 * Wraps the given list without copying it, so the new collection is backed by that list;
	 * sortedList hands over its freshly sorted copy.
	 */
	private CertificateCollection(List list)
	{
		if (list == null)
		{
			throw new IllegalArgumentException("CertificateCollection(Linkedlist) - The supplied LinkedList is null.");
		} else
		{
			internalList = Collections.synchronizedList(list);
			return;
		}
	}

	/**
	 * Matches by SHA-1 fingerprint rather than object identity, so an equal certificate held as a
	 * different object is still found. If the argument cannot be encoded, the search falls back to
	 * the list's equals-based contains. A held certificate whose own fingerprint fails is skipped
	 * and does not end the search.
	 */
	public boolean contains(X509Certificate certificate)
	{
		ByteArray baCertFingerprint = null;
		byte fingerprint[] = null;
		CsiCertificate csiCert = null;
		try
		{
			csiCert = new CsiCertificate(certificate);
			fingerprint = csiCert.getFingerprint(Oids.sha1);
			baCertFingerprint = new ByteArray(fingerprint);
		}
		catch (CertificateEncodingException _ex)
		{
			return internalList.contains(csiCert);
		}
		synchronized (internalList)
		{
			for (Iterator i = internalList.iterator(); i.hasNext();)
				try
				{
					byte fingerprint2[] = null;
					fingerprint2 = ((CsiCertificate)i.next()).getFingerprint(Oids.sha1);
					if (baCertFingerprint.equals(fingerprint2))
						return true;
				}
				catch (CertificateEncodingException _ex) { }

		}
		return false;
	}

	/**
	 * Adds the other collection's certificates in its order through addCertificate, so nulls and
	 * same-store duplicates are dropped.
	 */
	public void addAll(CertificateCollection coll)
	{
		for (Iterator i = coll.iterator(); i.hasNext();)
		{
			CsiCertificate cert = (CsiCertificate)i.next();
			addCertificate(cert);
		}

	}

	public void addAll(CsiCertificate certificates[])
	{
		if (certificates != null && certificates.length > 0)
		{
			for (int i = 0; i < certificates.length; i++)
				addCertificate(certificates[i]);

		}
	}

	/**
	 * A certificate is skipped only when a held certificate equals it and both have the same
	 * non-null store type. If either store type is null, or the types differ, another entry is
	 * added; the same certificate from two different stores gives two entries.
	 */
	public void addCertificate(CsiCertificate cert)
	{
		if (cert == null)
			return;
		boolean add = true;
		synchronized (internalList)
		{
			// A certificate already held from the same store is not added again
			for (ListIterator it = internalList.listIterator(); it.hasNext();)
			{
				CsiCertificate c2 = (CsiCertificate)it.next();

				if (
						(c2.getStoreType() == null) || (cert.getStoreType() == null) || !cert.getStoreType().equals(c2.getStoreType()) || !cert.equals(c2))
					continue;
				add = false;
			}

		}
		if (add)
			synchronized (internalList)
			{
				internalList.add(cert);
			}
	}

	/**
	 * Indexes run from 0 to size()-1 in insertion order.
	 */
	public CsiCertificate getCertificate(int index)
	{
		return (CsiCertificate)internalList.get(index);
	}

	/**
	 * Returns the synchronized list's own iterator, so a caller iterating while others add must
	 * hold the monitor of getInternalCollection().
	 */
	public Iterator iterator()
	{
		return internalList.iterator();
	}

	public int size()
	{
		return internalList.size();
	}

	public boolean isEmpty()
	{
		return internalList.isEmpty();
	}

	/**
	 * Copies the certificates in insertion order without any reordering by issuer, so the array is
	 * a chain only if they were added leaf first, as getCertificateChain does.
	 */
	public CsiCertificate[] getOrderedCertificateChain()
	{
		int i = 0;
		CsiCertificate certs[] = new CsiCertificate[size()];
		synchronized (internalList)
		{
			for (ListIterator it = internalList.listIterator(); it.hasNext();)
			{
				certs[i++] = (CsiCertificate)it.next();
			}

		}
		return certs;
	}

	/**
	 * Uses only the first held certificate whose subject DN equals the input's issuer DN; later
	 * matches are never examined. Returns null for a self-signed input, when nothing matches, or
	 * when that match is both self-signed and a user certificate.
	 */
	public CsiCertificate getIssuerCertificate(CsiCertificate originalCert)
	{
		if (originalCert.isSelfSignedCertificate())
			return null;
		Principal originalIssuer = originalCert.getIssuerDN();
		synchronized (internalList)
		{
			for (Iterator it = iterator(); it.hasNext();)
			{
				CsiCertificate nextCert = (CsiCertificate)it.next();
				if (nextCert.getSubjectDN().equals(originalIssuer))
				{
					if (nextCert.isSelfSignedCertificate() && nextCert.isUserCertificate())
						return null;
					else
						return nextCert;
				}
			}

		}
		return null;
	}

	/**
	 * Treats index 0 as the leaf: each element i must validly sign element i-1, with i passed as
	 * certCount. An empty list is invalid, while a single certificate passes because no pair is
	 * checked.
	 */
	public boolean isCertificateChainValid()
	{
		if (internalList.size() == 0)
			return false;
		synchronized (internalList)
		{
			for (int i = 1; i < internalList.size(); i++)
				if (!chainSegmentIsValid((CsiCertificate)internalList.get(i), (CsiCertificate)internalList.get(i - 1), i))
					return false;

		}
		return true;
	}

	/**
	 * Climbs from the given certificate through issuers found in this collection, collecting them
	 * in a new collection. It stops when no issuer is found, when a segment fails (that issuer is
	 * left out), or after adding an issuer whose subject and issuer DNs are equal. chain.size()
	 * before each add is the depth: the first issuer is checked with 1, the second with 2.
	 */
	public CertificateCollection getCertificateChain(CsiCertificate originalCert)
	{
		CertificateCollection chain = new CertificateCollection();
		chain.addCertificate(originalCert);
		for (CsiCertificate cert = originalCert; ;)
		{
			CsiCertificate issuer = getIssuerCertificate(cert);
			if (issuer == null || !chainSegmentIsValid(issuer, cert, chain.size()))
				break;
			chain.addCertificate(issuer);
			if (issuer.getSubjectDN().equals(issuer.getIssuerDN()))
				break;
			cert = issuer;
		}

		return chain;
	}

	/**
	 * Passes only if the subordinate's signature verifies with the signer's public key and the
	 * signer has key-usage flag 5 set; a null flag array counts as allowed. The signer's
	 * basic-constraints value must also be at least certCount - 1. Example: with certCount 1 any
	 * value of 0 or more passes, and with certCount 3 the signer needs 2 or more. Each failure is
	 * logged as a warning.
	 */
	private boolean chainSegmentIsValid(CsiCertificate signerCert, CsiCertificate subordinateCert, int certCount)
	{
		PublicKey pk = signerCert.getPublicKey();
		try
		{
			subordinateCert.verify(pk);
		}
		catch (Exception e)
		{
			Logs.log(CsiLogCategory.WARNING, (new StringBuffer("CertificateCollection.chainSegmentIsValid(): Certificate signature could not be verified in the certificate chain.\nSigner certificate = ")).append(signerCert.getSubjectDN().toString()).append(".\n").append("Subordinate certificate = ").append(subordinateCert.getSubjectDN().toString()).append(".\n").append("Error = ").append(e.getMessage()).toString());
			return false;
		}
		boolean keyUsage[] = signerCert.getKeyUsage();
		if (keyUsage != null && !keyUsage[5])
		{
			Logs.log(CsiLogCategory.WARNING, (new StringBuffer("CertificateCollection.chainSegmentIsValid(): CA key usage was violated in the certificate chain.\nSigner certificate = ")).append(signerCert.getSubjectDN().toString()).append(" (KeyUsage = ").append(signerCert.getKeyUsageString()).append(").").toString());
			return false;
		}
		int basicConstraints = signerCert.getBasicConstraints();
		if (basicConstraints < certCount - 1)
		{
			Logs.log(CsiLogCategory.WARNING, (new StringBuffer("CertificateCollection.chainSegmentIsValid(): BasicConstraints was violated in the certificate chain.\nSigner certificate = ")).append(signerCert.getSubjectDN().toString()).append(" (BasicConstraints = ").append(signerCert.getBasicConstraints()).append(").").append("\n").append("Certificate chain length below this signer excluding end-user cert = ").append(certCount - 1).toString());
			return false;
		} else
		{
			return true;
		}
	}

	/**
	 * Returns the first certificate in insertion order whose issuer DN equals the given principal,
	 * or null.
	 */
	public CsiCertificate getCertificateByIssuer(Principal issuer)
	{
		synchronized (internalList)
		{
			for (Iterator it = iterator(); it.hasNext();)
			{
				CsiCertificate nextCert = (CsiCertificate)it.next();
				if (nextCert.getIssuerDN().equals(issuer))
					return nextCert;
			}

		}
		return null;
	}

	/**
	 * Takes the first certificate with the given subject DN. If that one is also self-issued and
	 * reports basic constraints of -1, null is returned and later entries are not tried.
	 */
	public CsiCertificate getCertificate(Principal subject)
	{
		synchronized (internalList)
		{
			for (Iterator it = iterator(); it.hasNext();)
			{
				CsiCertificate nextCert = (CsiCertificate)it.next();
				if (nextCert.getSubjectDN().equals(subject))
					if (nextCert.getIssuerDN().equals(subject) && nextCert.getBasicConstraints() == -1)
						return null;
					else
						return nextCert;
			}

		}
		return null;
	}

	// Encodes the certificates as a SignedData structure that carries no signers
	public static ByteArray toP7C(CertificateCollection certs)
	throws IOException
	{
		// Encapsulated content info carrying only the data type identifier and no content.
		ASN1Constructed contentInfo = new ASN1Sequence();
		contentInfo.addComponent(new ASN1ObjectIdentifier(Oids.data), "a");
		ASN1Constructed signedData = new ASN1Sequence();
		// Version 1, followed by an empty digest-algorithm set because nothing is signed.
		signedData.addComponent(new Asn1Integer(1L), "b");
		// The element class is looked up by name once and cached in the static field; a missing
		// class surfaces as NoClassDefFoundError.
		signedData.addComponent(new SetOf(algorithmIdentifierClass != null ? algorithmIdentifierClass : (algorithmIdentifierClass = classForName("au.gov.briravik.clapi.common.AlgorithmIdentifier"))
				), "c");
		signedData.addComponent(contentInfo, "d");

		// The certificates sit under context tag 0 with implicit tagging, wrapped as optional.
		signedData.addComponent(new Optional(new ASN1Implicit(new CertificateSet(certs), 0)), "e");
		signedData.addComponent(new SetOf(asn1IntegerClass != null ? asn1IntegerClass : (asn1IntegerClass = Asn1Integer.class)), "f");
		// Outer ContentInfo: the signed-data type identifier, then the SignedData under explicit
		// tag 0.
		ASN1Sequence asn1Sequence = new ASN1Sequence();
		asn1Sequence.addComponent(new ASN1ObjectIdentifier(Oids.signedData), "g");
		asn1Sequence.addComponent(new ASN1Explicit(signedData, 0), "h");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			OutputStream out = asn1Sequence.encode(buf);
			out.flush();
			out.close();
		}
		catch (CoderException e)
		{
			// Coder failures are rethrown as IOException, keeping only the message text.
			throw new IOException((new StringBuffer("CertificateCollection.toP7C(OutputStream) - ")).append(e.getMessage()).toString());
		}
		return new ByteArray(buf.toByteArray());
	}

	/**
	 * Parses the signed-data encoding with SignedCmsInputStream and returns the certificates it
	 * carries, closing the stream after reading.
	 */
	public static CertificateCollection fromP7C(ByteArray bs)
	throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(bs.getBytes());
		SignedCmsInputStream sin = new SignedCmsInputStream(bis);
		CertificateCollection certs = sin.getCertificates();
		sin.close();
		return certs;
	}

	/**
	 * Sorts a copy with Collections.sort, so CsiCertificate's natural ordering decides the order
	 * and this collection stays unchanged.
	 */
	public CertificateCollection sortedList()
	{
		List tempList = new LinkedList();
		tempList.addAll(internalList);
		Collections.sort(tempList);
		return new CertificateCollection(tempList);
	}

	/**
	 * A null ABN or an empty collection returns this same instance, not a copy, so changes to the
	 * result then change this collection. Otherwise the result holds only certificates whose
	 * getAbn equals abn.
	 */
	public CertificateCollection filterOnAbn(String abn)
	{
		if (abn == null || size() < 1)
			return this;
		CertificateCollection myAbns = new CertificateCollection();
		for (Iterator it = iterator(); it.hasNext();)
		{
			CsiCertificate nextCert = (CsiCertificate)it.next();
			if (abn.equals(nextCert.getAbn()))
				myAbns.addCertificate(nextCert);
		}

		return myAbns;
	}

	/**
	 * Exposes the live synchronized list rather than a copy, so removals through it, such as those
	 * in CertificateStore.findMySibling, change this collection.
	 */
	public Collection getInternalCollection()
	{
		return internalList;
	}

	/**
	 * Keeps certificates whose key-usage flag at index usage is set, so usage must be a valid
	 * index into that flag array.
	 */
	protected CertificateCollection copyByUsage(int usage)
	{
		CertificateCollection copy = new CertificateCollection();
		for (Iterator iterator = internalList.iterator(); iterator.hasNext();)
		{
			CsiCertificate cert = (CsiCertificate)iterator.next();
			if (cert.getKeyUsage()[usage])
				copy.addCertificate(cert);
		}

		return copy;
	}

	// Loads a class by name, turning a missing class into NoClassDefFoundError
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	/**
	 * Collections.synchronizedList makes each single call atomic, but iteration needs the list's
	 * own monitor, which is why the loops here synchronize on internalList.
	 */
	private List internalList = Collections.synchronizedList(new LinkedList());

	/**
	 * Lazily filled caches for the element classes of the empty sets that toP7C builds.
	 */
	static Class algorithmIdentifierClass;

	static Class asn1IntegerClass;

}
