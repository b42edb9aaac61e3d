package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.AbstractString;
import au.gov.briravik.clapi.asn1.SequenceOf;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ASN1 wrapper for the GeneralNames sequence:
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 */
public class GeneralNames extends SequenceOf {

	/**
	 * Empty constructor.
	 */
	public GeneralNames() {
		// Each element of the sequence is decoded as a GeneralName.
		super(GeneralName.class);
	}

	/**
	 * Constructs the general names from their DER encoding.
	 * 
	 * @param raw
	 *            The encoded GeneralNames.
	 * @exception CertificateException
	 *                if the bytes are not a valid GeneralNames encoding.
	 */
	public GeneralNames(ByteArray raw) throws CertificateException {
		super(GeneralName.class);
		if (raw == null) {
			throw new IllegalArgumentException("GeneralNames(ByteArray) - The supplied ByteArray is null.");
		}
		// I/O and coder failures both become a CertificateException that carries only the message;
		// the original exception is not attached as its cause.
		try {
			decode(raw);
		} catch (IOException e) {
			throw new CertificateException("GeneralNames(ByteArray) - " + e.getMessage());
		} catch (CoderException e) {
			throw new CertificateException("GeneralNames(ByteArray) - " + e.getMessage());
		}
	}

	/**
	 * Method to get the RFC 822 names (e-mail addresses) of this sequence.
	 * 
	 * @return The RFC 822 names, the array may be empty.
	 */
	public String[] getRFC822Names() {
		// Names keep the order of the sequence and other kinds of name are skipped, so the array
		// is empty when there are no RFC 822 names.
		List names = new ArrayList();
		for (Iterator i = iterator(); i.hasNext();) {
			GeneralName name = (GeneralName) i.next();
			if (name.isRfc822Name()) {
				// The chosen alternative of an RFC 822 name holds an AbstractString whose value is
				// the address text.
				names.add(((AbstractString) name.getChoice().getPrimitive()).value);
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * Standard Object.toString() for debug purpose.
	 * 
	 * @return The general names, separated by commas.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Iterator i = iterator(); i.hasNext();) {
			if (sb.length() != 0) {
				sb.append(", ");
			}
			sb.append(i.next().toString());
		}
		return sb.toString();
	}
}
