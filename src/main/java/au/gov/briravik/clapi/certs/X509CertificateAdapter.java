package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1Object;
import au.gov.briravik.clapi.asn1.ASN1OutputVisitor;
import au.gov.briravik.clapi.asn1.ASN1InputVisitor;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.ASN1TaggedProvider;
import au.gov.briravik.clapi.asn1.ASN1Visitor;
import au.gov.briravik.clapi.asn1.ASN1ExtendedVisitor;
import au.gov.briravik.clapi.asn1.Asn1Tag;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.asn1.coders.DerEncoder;
import au.gov.briravik.clapi.asn1.coders.LengthCalculator;
import au.gov.briravik.clapi.asn1.coders.DerValueLengthVisitor;
import au.gov.briravik.clapi.asn1.coders.TagEncoder;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Adapter for X509Certificate. This provides the read/write capability to ASN1
 * using an X509Certificate.
 */
public final class X509CertificateAdapter extends ASN1Object implements ASN1TaggedProvider {
	/**
	 * Constructor.
	 */
	public X509CertificateAdapter() {
		// With no certificate, equals returns false against anything but this adapter itself, and
		// hashCode is 0.
		this.certificate = null;
		implicitlyWrapped = false;
	}

	/**
	 * Constructor.
	 * 
	 * @param certificate
	 *            A certificate.
	 */
	public X509CertificateAdapter(X509Certificate certificate) {
		if (certificate == null) {
			throw new IllegalArgumentException("X509CertificateAdapter(X509Certificate) - The supplied X509Certificate is null.");
		}
		this.certificate = certificate;
		implicitlyWrapped = false;
	}

	/**
	 * Method to set the certificate.
	 * 
	 * @param certificate
	 *            The certificate.
	 */
	public void setCertificate(X509Certificate certificate) {
		if (certificate == null) {
			throw new IllegalArgumentException("X509CertificateAdapter.setX509Certificate(X509Certificate) - The supplied X509Certificate is null.");
		}
		this.certificate = certificate;
	}

	/**
	 * Standard equals method.
	 * 
	 * @param object
	 *            Object to test against.
	 * @return True if the object is equal to this one, false if otherwise.
	 */
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}
		if (object == this) {
			return true;
		}
		if (certificate == null) {
			return false;
		}

		// An adapter also equals the bare X509Certificate it wraps, compared with the
		// certificate's own equals.
		if (object instanceof X509CertificateAdapter) {
			return certificate.equals(((X509CertificateAdapter) object).certificate);
		}
		if (object instanceof X509Certificate) {
			return certificate.equals(object);
		}

		return false;
	}

	/**
	 * Standard hashCode method.
	 * 
	 * @return The integer hashCode.
	 */
	public int hashCode() {
		if (certificate == null) {
			return 0;
		}

		return certificate.hashCode();
	}

	/**
	 * Method to accept an ASN1Visitor.
	 * 
	 * @param asn1Visitor
	 *            An ASN1Visitor visiting this certificate, null is NOT
	 *            permissible.
	 * @exception java.io.IOException
	 *                The IOException.
	 * @exception CoderException
	 *                The CoderException.
	 */
	public void accept(ASN1Visitor asn1Visitor) throws IOException, CoderException {
		if (asn1Visitor == null) {
			throw new IllegalArgumentException("X509CertificateAdapter(ASN1Visitor) - The supplied ASN1Visitor is null.");
		}

		if (asn1Visitor instanceof ASN1OutputVisitor) {
			if (certificate instanceof ASN1Interface) {
				// Certificates from this library encode through the visitor like any other ASN.1
				// object.
				asn1Visitor.visit(this);
			} else if (asn1Visitor instanceof DerEncoder) {
				// Not an ASN1Interface: write the certificate's own DER
				// encoding, skipping the tag byte when implicitly wrapped.
				byte[] encoding;
				try {
					encoding = certificate.getEncoded();
				} catch (CertificateEncodingException e) {
					throw new CoderException("X509CertificateAdapter.accept(ASN1Visitor)", e);
				}
				if (encoding == null) {
					throw new CoderException("X509CertificateAdapter.accept(ASN1Visitor) - Cannot accept DEROutputStream, the encoding is null.");
				}

				// When implicitly wrapped, the first byte of the encoding is dropped, so a
				// 300-byte encoding writes 299 bytes starting at the length field.
				if (implicitlyWrapped) {
					((DerEncoder) asn1Visitor).write(encoding, 1, encoding.length - 1);
				} else {
					((DerEncoder) asn1Visitor).write(encoding);
				}
			} else {
				throw new CoderException("X509CertificateAdapter.accept(ASN1Visitor) - ASN1Visitor not supported !");
			}
		} else if (asn1Visitor instanceof ASN1InputVisitor) {
			// Decode into a new certificate.
			CsiX509Certificate newCertificate = new CsiX509Certificate();
			// Input always builds a new CsiX509Certificate. The held certificate is replaced only
			// after decoding succeeds.
			newCertificate.accept(asn1Visitor);

			certificate = newCertificate;
		} else if (asn1Visitor instanceof ASN1ExtendedVisitor) {
			if (certificate instanceof ASN1Interface) {
				((ASN1Interface) certificate).accept(asn1Visitor);
			} else if (asn1Visitor instanceof DerValueLengthVisitor) {
				byte[] encoding;
				try {
					encoding = certificate.getEncoded();
				} catch (CertificateEncodingException e) {
					throw new CoderException("X509CertificateAdapter.accept(ASN1Visitor)", e);
				}
				if (encoding == null) {
					throw new CoderException("X509CertificateAdapter.accept(ASN1Visitor) - Cannot accept DERGetLengthOfValueEncoding, the encoding is null.");
				}
				// The value length excludes the tag byte, the first length byte and any further
				// length bytes TagEncoder counts. Encodings shorter than two bytes keep their full
				// length.
				int length = encoding.length;
				if ((byte) length == 0x80) // indefinite length
				{
					length = -1;
				} else if (length >= 2) {
					// subtract off tag and definite length fields
					length -= 2;
					length -= TagEncoder.getLengthOfLength(encoding[1] & 0xFF);
				}
				((DerValueLengthVisitor) asn1Visitor).length = length;
			} else if (asn1Visitor instanceof LengthCalculator) {
				// LengthCalculator gets the whole encoding length, tag and length fields included.
				byte[] encoding;
				try {
					encoding = certificate.getEncoded();
				} catch (CertificateEncodingException e) {
					throw new CoderException("X509CertificateAdapter.accept(ASN1Visitor)", e);
				}
				if (encoding == null) {
					throw new CoderException("X509CertificateAdapter.accept(ASN1Visitor) - Cannot accept DERGetLengthOfEncoding, the encoding is null.");
				}
				((LengthCalculator) asn1Visitor).length = encoding.length;
			} else {
				throw new CoderException("X509CertificateAdapter.accept(ASN1Visitor) - ASN1Visitor not supported !");
			}
		} else {
			throw new CoderException("X509CertificateAdapter.accept(ASN1Visitor) - ASN1Visitor not supported !");
		}
	}

	/**
	 * Method to get the instance which has the real tagging information (if
	 * required).
	 * 
	 * @return An interface with the real tagging information.
	 */
	public ASN1Interface getHasATaggedInterface() {
		if (certificate instanceof ASN1Interface) {
			return (ASN1Interface) certificate;
		}
		// A certificate that is not an ASN1Interface has no tagging information of its own, so
		// this throws rather than return null.
		throw new RuntimeException("X509CertificateAdapter.getHasATaggedInterface() - The Certificate is not an ASN1Interface.");
	}

	/**
	 * Method to return the universal tag value for X509Certificate.
	 * 
	 * @return The Asn1Tag.
	 */
	public Asn1Tag getTag() {
		return Asn1Tag.ANY;
	}

	/**
	 * Method to answer the tagging by the parent sequence.
	 * 
	 * @return True if this instance implicitly wrapped by a sequence, false if
	 *         otherwise.
	 */
	public boolean getImplicitlyWrapped() {
		return implicitlyWrapped;
	}

	/**
	 * Method set whether this adapter is implicitly wrapped by a sequence. This
	 * call is propagated down to the certificate if it implements
	 * ASN1TaggedObject.
	 * 
	 * @param implicitlyWrapped
	 *            True if implicitly wrapped, false if otherwise.
	 */
	public void setImplicitlyWrapped(boolean implicitlyWrapped) {
		// This flag decides whether accept drops the leading tag byte when writing a plain
		// certificate.
		this.implicitlyWrapped = implicitlyWrapped;

		// Propagate down to the certificate if it is tagged.
		if (certificate instanceof ASN1TaggedObject) {
			((ASN1TaggedObject) certificate).setImplicitlyWrapped(implicitlyWrapped);
		}
	}

	//
	// Instance variables.
	//

	public X509Certificate certificate;
	private boolean implicitlyWrapped;

	/**
	 * Method to force this interface and its components to fully decode.
	 * 
	 * @exception IOException
	 *                An I/O read error.
	 * @exception CoderException
	 *                A decoding error.
	 */
	public void decodeFully() throws IOException, CoderException {
		// For a certificate that is not an ASN1Interface there is nothing to decode, and this does
		// nothing.
		if (certificate instanceof ASN1Interface) {
			((ASN1Interface) certificate).decodeFully();
		}
	}
}
