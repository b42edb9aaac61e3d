package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1InputStream;
import au.gov.briravik.clapi.asn1.ASN1OutputStream;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1TaggedProvider;
import au.gov.briravik.clapi.asn1.ASN1Visitor;
import au.gov.briravik.clapi.asn1.AbstractTime;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.Asn1Tag;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.asn1.coders.DerEncoder;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.ArrayUtils;
import au.gov.briravik.common.utils.Logs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class to represent the RevokedCertificate:
 * RevokedCertificate ::= SEQUENCE { userCertificate CertificateSerialNumber,
 * revocationDate Time, crlEntryExtensions Extensions OPTIONAL }
 */
public final class CsiX509CRLEntry extends X509CRLEntry implements ASN1TaggedProvider, Comparable {

	//
	// Instance constructors.
	//

	/**
	 * Constructs a new entry.
	 */
	public CsiX509CRLEntry() {
		super();

		// Component order follows RevokedCertificate and fixes the encode and decode order. The
		// names are the keys the getters look up, so renaming one here breaks them.
		entrySequence.addComponent(new Asn1Integer(), "userCertificate");
		entrySequence.addComponent(new Time(), "revocationDate");
		// Only the extensions are optional, so hasExtensions and the OID getters check exists
		// before reading them.
		entrySequence.addComponent(new Optional(new Extensions()), "crlEntryExtensions");
	}

	//
	// ASN1TaggedProvider methods.
	//

	/**
	 * Method to answer the ASN1Tag for this Sequence.
	 * 
	 * @return The Asn1Tag.
	 */
	public Asn1Tag getTag() {
		return entrySequence.getTag();
	}

	public Iterator getEntryIterator() {
		return entrySequence.iterator();
	}

	//
	// ASN1TaggedObject methods.
	//
	public boolean getImplicitlyWrapped() {
		return entrySequence.getImplicitlyWrapped();
	}

	public void setImplicitlyWrapped(boolean value) {
		entrySequence.setImplicitlyWrapped(value);
	}

	// Other ASN.1 object methods

	/**
	 * Method to decodeFully the bytes with the correct class.
	 * 
	 * @exception CoderException
	 */
	public void decodeFully() throws IOException, CoderException {
		entrySequence.decodeFully();
	}

	/**
	 * Method to answer the underlying primitive which, if this Primitive class
	 * is decoded, may be a different class or sub class of Primitive.
	 * 
	 * @return The primitive.
	 */
	public ASN1Interface getPrimitive() {
		return entrySequence.getPrimitive();
	}

	/**
	 * Method to answer the instance which has the real tagging information (if
	 * required).
	 * 
	 * @return An interface with the real tagging information.
	 */
	public ASN1Interface getHasATaggedInterface() {
		// Tagging lives on the sequence, so callers that need the real tag are handed the sequence
		// itself.
		return entrySequence;
	}

	public int getUniqueID() {
		return entrySequence.getUniqueID();
	}

	public void accept(ASN1Visitor asn1visitor) throws IOException, CoderException {
		if (asn1visitor == null) {
			throw new IllegalArgumentException("CsiX509CRLEntry.accept(ASN1Visitor) - The supplied ASN1Visitor is null.");
		}

		// The visitor is given this entry rather than entrySequence, so it sees the X509CRLEntry
		// wrapper.
		asn1visitor.visit(this);
	}

	public ASN1OutputStream encode(OutputStream output) throws IOException, CoderException {
		if (output == null) {
			throw new IllegalArgumentException("CsiX509CRLEntry.encode(OutputStream) - The supplied OutputStream is null.");
		}
		return entrySequence.encode(output);
	}

	public ASN1InputStream decode(InputStream input) throws IOException, CoderException {
		if (input == null) {
			throw new IllegalArgumentException("CsiX509CRLEntry.decode(InputStream) - The supplied InputStream is null.");
		}
		return entrySequence.decode(input);
	}

	//
	// Object methods.
	//

	/**
	 * Compares this entry for equality with a given object.
	 * <p>
	 * If the <code>other</code> object is an instance of
	 * <code>X509CRLEntry</code>, then its encoded form is retrieved and
	 * compared with the encoded form of this entry.
	 * 
	 * @param other
	 *            The other object to compare with.
	 * @return <code>true</code> if the encoded forms are equal,
	 *         <code>false</code> otherwise.
	 */
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (this == other) {
			return true;
		}
		if (other instanceof X509CRLEntry == false) {
			return false;
		}

		X509CRLEntry that = (X509CRLEntry) other;
		try {
			// Any X509CRLEntry with the same DER bytes is equal, whatever class produced it.
			return ArrayUtils.arrayEquals(getEncoded(), that.getEncoded());
		} catch (CRLException xcrl) {
			// If either encoding fails, the failure is logged and the entries count as unequal,
			// even when they hold the same values.
			Logs.log(CsiLogCategory.CERTIFICATES, "CsiX509CRLEntry.equals()", xcrl);
		}
		return false;
	}

	public int hashCode() {
		try {
			// The hash is taken over the DER bytes, so entries equal by encoding hash alike. An
			// encoding failure is logged and gives 0.
			return new ByteArray(getEncoded()).hashCode();
		} catch (CRLException xcrl) {
			Logs.log(CsiLogCategory.CERTIFICATES, "CsiX509CRLEntry.hashCode()", xcrl);
			return 0;
		}
	}

	public byte[] getEncoded() throws CRLException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DerEncoder derOutput = new DerEncoder(baos);
		try {
			// The buffer is read only after the encoder has been flushed and closed. Each call
			// encodes into a fresh buffer.
			encode(derOutput).flush();
			derOutput.close();
		} catch (IOException xio) {
			// Both I/O and coder failures surface as CRLException, carrying only the message.
			throw new CRLException("CsiX509CRLEntry.getEncoded() - " + xio.getMessage());
		} catch (CoderException xencoder) {
			throw new CRLException("CsiX509CRLEntry.getEncoded() - " + xencoder.getMessage());
		}
		return baos.toByteArray();
	}

	//
	// X509CRLEntry methods.
	//

	/**
	 * Gets the revocation date from this entry.
	 * 
	 * @return The revocation date.
	 */
	public Date getRevocationDate() {
		Choice revocationDate = (Choice) entrySequence.getComponent("revocationDate");
		// Both alternatives, UTCTime and GeneralizedTime, are AbstractTime, so the cast holds for
		// either encoding.
		AbstractTime time = (AbstractTime) revocationDate.getChoice();
		return time.value.getTime();
	}

	/**
	 * Gets the serial number from this entry.
	 * 
	 * @return The serial number.
	 */
	public BigInteger getSerialNumber() {
		Asn1Integer asn1Serial = (Asn1Integer) entrySequence.getComponent("userCertificate");
		return asn1Serial.value;
	}

	/**
	 * Tests whether this entry has extensions.
	 * 
	 * @return {@code true} if this entry has extensions, {@code false}
	 *         otherwise.
	 */
	public boolean hasExtensions() {
		return ((Optional) entrySequence.getComponent("crlEntryExtensions")).exists;
	}

	/**
	 * Returns a string representation of this entry.
	 * 
	 * @return The string representation.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("\nSerial Number: ").append(getSerialNumber()).toString());
		sb.append(new StringBuffer("\nRevocation Date: ").append(getRevocationDate()).toString());
		// Critical OIDs print before non-critical ones. With no extensions, only the serial and
		// date lines appear.
		for (Iterator i = getCriticalExtensionOIDs().iterator(); i.hasNext();) {
			String oid = (String) i.next();
			sb.append(new StringBuffer("\nCritical Extension: ").append(oid).toString());
		}
		for (Iterator i = getNonCriticalExtensionOIDs().iterator(); i.hasNext();) {
			String oid = (String) i.next();
			sb.append(new StringBuffer("\nNon Critical Extension: ").append(oid).toString());
		}
		return sb.toString();
	}

	/**
	 * Gets a Set of the extension(s) marked CRITICAL in this entry. In the
	 * returned set, each extension is represented by its OID string.
	 * 
	 * @return A set of the extension OID strings in the container that are
	 *         marked critical.
	 */
	public Set getCriticalExtensionOIDs() {
		Optional option = (Optional) entrySequence.getComponent("crlEntryExtensions");
		if (option.exists) {
			return ((Extensions) option.getPrimitive()).getCriticalExtensionOIDs();
		}
		// With no extensions a new empty set is returned, never null.
		return new TreeSet();
	}

	/**
	 * Gets a Set of the extension(s) marked NON-CRITICAL in this entry. In the
	 * returned set, each extension is represented by its OID string.
	 * 
	 * @return A set of the extension OID strings in the entry that are marked
	 *         non-critical.
	 */
	public Set getNonCriticalExtensionOIDs() {
		Optional option = (Optional) entrySequence.getComponent("crlEntryExtensions");
		if (option.exists) {
			return ((Extensions) option.getPrimitive()).getNonCriticalExtensionOIDs();
		}
		return new TreeSet();
	}

	/**
	 * Gets the extension value identified by the passed object identifier. The
	 * <code>oid</code> string (dotted-decimal) identifies the extension
	 * requested.
	 * 
	 * @param oid
	 *            The object identifier (OID) for the extension.
	 * @return The extension value bytes, null if not found.
	 * @throws IllegalArgumentException
	 *             If the supplied OID is null.
	 */
	public byte[] getExtensionValue(String oid) {
		if (oid == null) {
			throw new IllegalArgumentException("CsiX509CRLEntry.getExtensionValue(String) - The supplied String is null.");
		}

		Optional option = (Optional) entrySequence.getComponent("crlEntryExtensions");
		if (option.exists) {
			Iterator iterator = ((Extensions) option.getPrimitive()).iterator();
			while (iterator.hasNext()) {
				Extension extension = (Extension) iterator.next();
				// The first extension with a matching OID wins. The result is null when the entry
				// has no extensions or none match.
				if (extension.getExtensionOID().equals(oid)) {
					return extension.getExtensionValue().getBytes();
				}
			}
		}
		return null;
	}

	/**
	 * Should this CRL entry be rejected because there is an unknown critical
	 * extension?
	 * 
	 * @return True if we should fail this entry.
	 */
	public boolean hasUnsupportedCriticalExtension() {
		// No entry extensions are processed here, so any critical one is unsupported.
		return !getCriticalExtensionOIDs().isEmpty();
	}

	//
	// Comparable methods
	//

	public int compareTo(Object other) {
		if (other == null) {
			// Null is rejected, as Comparable requires.
			throw new NullPointerException("CsiX509CrlEntry.compareTo(Object) : Object is null");
		}
		if (other == this) {
			return 0;
		}
		BigInteger thisSerial = getSerialNumber();
		// Ordering is by serial number alone, so a TreeSet keeps one entry per serial. Comparing
		// with anything but a CsiX509CRLEntry throws ClassCastException.
		BigInteger otherSerial = ((CsiX509CRLEntry) other).getSerialNumber();
		return thisSerial.compareTo(otherSerial);
	}

	//
	// Instance variables.
	//

	public final ASN1Sequence entrySequence = new ASN1Sequence();
}
