package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1Object;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.AbstractString;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.IA5String;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;
import java.security.cert.CertificateException;

/**
 * ASN1 wrapper for the GeneralName Choice.
 */
public final class GeneralName extends Choice {
	/**
	 * Empty constructor.
	 */
	public GeneralName() {
		// Choices are added in tag order 0 to 8, matching the tag constants below. compare and the
		// is-methods read the tag number of the selected choice.
		addChoice(new ASN1Implicit(new AttributeTypeAndValue(), otherNameTag));
		addChoice(new ASN1Implicit(new IA5String(), rfc822NameTag));
		addChoice(new ASN1Implicit(new IA5String(), dnsNameTag));
		addChoice(new ASN1Implicit(new OctetString(), x400AddressTag));
		// directoryName is tagged explicitly because Name is itself a CHOICE, and an implicit tag
		// would hide which alternative it holds.
		addChoice(new ASN1Explicit(new Name(), directoryNameTag));
		addChoice(new ASN1Implicit(new EdiPartyName(), ediPartyNameTag));
		addChoice(new ASN1Implicit(new IA5String(), uriTag));
		addChoice(new ASN1Implicit(new OctetString(), ipAddressTag));
		addChoice(new ASN1Implicit(new ASN1ObjectIdentifier(), registeredIdTag));
	}

	/**
	 * Constructor.
	 * 
	 * @param directoryName
	 *            The DirectoryName.
	 */
	public GeneralName(Name directoryName) {
		if (directoryName == null) {
			throw new IllegalArgumentException("GeneralName(Name) - The supplied Name is null.");
		}
		// The same instance is added and then selected, so setChoice finds it among the choices.
		ASN1Explicit explicitName = new ASN1Explicit(directoryName, directoryNameTag);
		addChoice(new ASN1Implicit(new AttributeTypeAndValue(), otherNameTag));
		addChoice(new ASN1Implicit(new IA5String(), rfc822NameTag));
		addChoice(new ASN1Implicit(new IA5String(), dnsNameTag));
		addChoice(new ASN1Implicit(new OctetString(), x400AddressTag));
		addChoice(explicitName);
		addChoice(new ASN1Implicit(new EdiPartyName(), ediPartyNameTag));
		addChoice(new ASN1Implicit(new IA5String(), uriTag));
		addChoice(new ASN1Implicit(new OctetString(), ipAddressTag));
		addChoice(new ASN1Implicit(new ASN1ObjectIdentifier(), registeredIdTag));
		setChoice(explicitName);
	}

	/**
	 * Constructor.
	 * 
	 * @param rfc822Name
	 *            The rfc822Name.
	 */
	public GeneralName(String rfc822Name) {
		if (rfc822Name == null) {
			throw new IllegalArgumentException("GeneralName(String) - The supplied rfc822Name is null.");
		}
		ASN1Implicit rfc822NameChoice = new ASN1Implicit(new IA5String(rfc822Name), rfc822NameTag);
		addChoice(new ASN1Implicit(new AttributeTypeAndValue(), otherNameTag));
		addChoice(rfc822NameChoice);
		addChoice(new ASN1Implicit(new IA5String(), dnsNameTag));
		addChoice(new ASN1Implicit(new OctetString(), x400AddressTag));
		addChoice(new ASN1Explicit(new Name(), directoryNameTag));
		addChoice(new ASN1Implicit(new EdiPartyName(), ediPartyNameTag));
		addChoice(new ASN1Implicit(new IA5String(), uriTag));
		addChoice(new ASN1Implicit(new OctetString(), ipAddressTag));
		addChoice(new ASN1Implicit(new ASN1ObjectIdentifier(), registeredIdTag));
		setChoice(rfc822NameChoice);
	}

	//
	// Utilities.
	//

	/**
	 * Method to check if another general name is equal to this one.
	 * 
	 * @param genName
	 *            The other GeneralName.
	 * @return True is the GeneralName is equal to this one, false if otherwise.
	 * @exception CertificateException
	 *                The CertificateException.
	 */
	public boolean compare(GeneralName genName) throws CertificateException {
		if (genName == null) {
			throw new IllegalArgumentException("GeneralName.compare(GeneralName) - The supplied GeneralName is null.");
		}

		// If choice's tag is not equal, we have no match at all.
		if (getTag().tagNumber != genName.getTag().tagNumber) {
			return false;
		}
		// Now lets check each tag type
		try {
			switch (getTag().tagNumber) {
			case rfc822NameTag:
			case dnsNameTag:
			case uriTag:
				// String alternatives compare their values with equals, without any normalisation.
				return ((AbstractString) getChoice().getPrimitive()).value.equals(((AbstractString) genName.getChoice().getPrimitive()).value);

			// Two directory names whose string forms match compare equal even if their encodings
			// differ.
			case directoryNameTag:
				// compare the string forms of the names
				return getChoice().getPrimitive().toString().equals(genName.getChoice().getPrimitive().toString());

			case otherNameTag:
			case ediPartyNameTag:
				return ((ASN1Object) getChoice().getPrimitive()).getEncoded().equals(((ASN1Object) genName.getChoice().getPrimitive()).getEncoded());

			case x400AddressTag:
			case ipAddressTag:
				return ((OctetString) getChoice().getPrimitive()).getValue().equals(((OctetString) genName.getChoice().getPrimitive()).getValue());

			case registeredIdTag:
				return ((ASN1ObjectIdentifier) getChoice().getPrimitive()).oid.equals(((ASN1ObjectIdentifier) genName.getChoice().getPrimitive()).oid);

			default:
				// A tag number outside 0 to 8 is reported as an error rather than as a mismatch.
				throw new CertificateException("GeneralName.compare(GeneralName) - Unexpected switch '" + getTag().tagNumber + "'.");
			}
		} catch (IOException ioe) {
			// Decoding failures while reading either choice surface as CertificateException.
			throw new CertificateException("GeneralName.compare(GeneralName) - " + ioe.toString());
		} catch (CoderException decoderException) {
			throw new CertificateException("GeneralName.compare(GeneralName) - " + decoderException.toString());
		}
	}

	/**
	 * Standard Object.toString() for debug purpose.
	 * 
	 * @return A quick and dirty representation of this object.
	 */
	public String toString() {
		return getChoice().getPrimitive().toString();
	}

	/**
	 * Method to check if the general name has this particular type.
	 * 
	 * @return True if the general name is an RFC 822 name.
	 */
	public boolean isRfc822Name() {
		return getTag().tagNumber == rfc822NameTag;
	}

	/**
	 * Method to check if the general name has this particular type.
	 * 
	 * @return True if the general name is an DN.
	 */
	public boolean isDirectoryName() {
		return getTag().tagNumber == directoryNameTag;
	}

	//
	// Static instance values.
	//

	public static final int otherNameTag = 0;
	public static final int rfc822NameTag = 1;
	public static final int dnsNameTag = 2;
	public static final int x400AddressTag = 3;
	public static final int directoryNameTag = 4;
	public static final int ediPartyNameTag = 5;
	public static final int uriTag = 6;
	public static final int ipAddressTag = 7;
	public static final int registeredIdTag = 8;
}
