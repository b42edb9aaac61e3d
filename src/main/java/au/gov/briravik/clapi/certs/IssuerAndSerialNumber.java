package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.common.ByteArray;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Wrapper class for the Sequence: IssuerAndSerialNumber ::= SEQUENCE { issuer
 * Name, serialNumber CertificateSerialNumber }
 */
public final class IssuerAndSerialNumber extends ASN1Sequence {
	/**
	 * Constructor.
	 */
	public IssuerAndSerialNumber() {
		// The issuer comes before the serial, following the ASN.1 SEQUENCE. toString and hashCode
		// look up these names.
		addComponent(new Name(), "name");
		addComponent(new Asn1Integer(), "serialNumber");
	}

	/**
	 * Constructor using the IssuerAndSerialNumber from a X509Certificate.
	 * 
	 * @param certificate
	 *            The X509Certificate to get the IssuerAndSerialNumber from.
	 * @exception CertificateException
	 *                The CertificateException.
	 */
	public IssuerAndSerialNumber(X509Certificate certificate) throws CertificateException {
		if (certificate == null) {
			throw new IllegalArgumentException("IssuerAndSerialNumber(X509Certificate) - The supplied X509Certificate is null.");
		}
		Name issuer = new Name();
		try {
			// the issuer exactly as the certificate encodes it (its string types included)
			issuer.decode(new ByteArray(certificate.getIssuerX500Principal().getEncoded()));
		} catch (Exception e) {
			throw new CertificateException("IssuerAndSerialNumber(X509Certificate) - The issuer cannot be decoded.", e);
		}
		addComponent(issuer, "name");
		addComponent(new Asn1Integer(certificate.getSerialNumber()), "serialNumber");
	}

	/**
	 * Two IssuerAndSerialNumbers are equal when their encodings are.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof IssuerAndSerialNumber)) {
			return false;
		}
		try {
			// Equality is by encoding. Any failure to encode either side gives false.
			return getEncoded().equals(((IssuerAndSerialNumber) obj).getEncoded());
		} catch (Exception e) {
			return false;
		}
	}

	public int hashCode() {
		// The hash uses only the serial. Equal encodings imply equal serials, so it agrees with
		// equals.
		return ((Asn1Integer) getComponent("serialNumber")).value.hashCode();
	}

	/**
	 * To create a readable string representation.
	 * 
	 * @return A readable text format.
	 */
	public String toString() {
		Name name = (Name) getComponent("name");
		BigInteger serialNumber = ((Asn1Integer) getComponent("serialNumber")).value;
		StringBuffer output = new StringBuffer();
		output.append(new StringBuffer().append("Issuer: ").append(name.toString()).append("\n").toString());
		// The serial is printed in hex, so 255 shows as 0xff.
		output.append(new StringBuffer().append("Serial Number: 0x").append(serialNumber.toString(16)).append("\n").toString());
		return output.toString();
	}
}
