/*
 * Extends the DER decoder to accept BER. Any nonzero boolean content octet counts as true, and a
 * length octet of 0x80 is reported as -1, meaning indefinite length. A constructed SEQUENCE OF or
 * SET OF with indefinite length is read component by component until the two-octet 0x00 0x00
 * end-of-contents marker. Tag matching, lazy component access and visit-state bookkeeping are
 * inherited, and the -1 length recorded by the parent's visits is what routes decoding into these
 * overrides.
 */
package au.gov.briravik.clapi.asn1.coders;

import au.gov.briravik.clapi.asn1.ASN1Boolean;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ConstructedOf;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.io.InputStream;

public final class BerInputStream extends DerInputStream {

	public BerInputStream(final InputStream in) {
		super(in);
	}

	public void visit(ASN1Boolean asn1Bool) throws IOException, CoderException {
		if (asn1Bool == null)
			throw new IllegalArgumentException("BERInputStream.visit(ASN1Boolean) - The supplied object is null.");

		VisitState visitState = getVisitState(asn1Bool);

		if (visitState.state == "FULLY_VISITED")
			return;

		decodeTag(asn1Bool);

		int length = decodeLength();
		if (length != 1)
			throw new CoderException("DERInputStream.decodeBoolean(ASN1Boolean) - The value length for an ASN1Boolean must be 1.");

		// BER accepts any nonzero octet as true, where the DER parent rejects everything except
		// 0xFF and 0x00.
		if (read() == 0x00)
			asn1Bool.setValue(false);
		else
			asn1Bool.setValue(true);

		visitState.state = "FULLY_VISITED";
	}

	int decodeLength() throws IOException, CoderException {
		mark(10 * 1024);
		// The 0x80 octet stays consumed. For any other first octet the stream is rewound, so the
		// parent decodes the whole length starting from that octet.
		if ((read()) == 0x80) // If it's an Indefinite Length
			return -1;
		reset();
		return super.decodeLength();
	}

	protected void decodeSequenceOf(ConstructedOf ConstructedOf) throws IOException, CoderException {

		if (ConstructedOf == null)
			throw new IllegalArgumentException("BERInputStream.decodeFully(ASN1CosntructedOf) - The supplied object is null.");

		VisitState visitState = getVisitState(ConstructedOf);

		// A definite length is bounded by byte count in the parent. A length of -1 means the end
		// must be found by spotting the end-of-contents marker.
		if (visitState.length != -1)
			super.decodeSequenceOf(ConstructedOf);
		else {
			if (!ConstructedOf.isConstructedForm())
				throw new CoderException(
						"BERInputStream.decodeFully(ASN1ConstructedOf) - The ASN1ConstructedOf is not constructed but is indefinite length encoded !");

			while (true) {

				mark(10 * 1024);
				int byte1 = read();
				int byte2 = read();

				if (0x00 == byte1 && 0x00 == byte2) {
					// Setting FULLY_VISITED after consuming the marker makes decodeFully skip its
					// own delimiter read, so the marker is not read twice.
					visitState.state = "FULLY_VISITED";
					// Release the memory
					ConstructedOf.decoder = null;
					return;
				}

				// These octets are not the marker, so the stream is rewound and the component
				// decodes from its own identifier octet.
				reset();
				ASN1Interface obj;
				try {
					obj = ConstructedOf.newComponent();
				}
				catch (Exception e) {
					throw new CoderException("BERInputStream.decodeFully(ASN1ConstructedOf)", e);
				}
				obj.accept(this);
				obj.decodeFully();
				ConstructedOf.addComponent(obj);
			}
		}
	}

	protected void readIndefiniteLengthDelimiter() throws IOException, CoderException {

		int oct1 = read();
		int oct2 = read();

		if(0x00 == oct1 && 0x00 == oct2)
			return;

		ByteArray encoding = new ByteArray();
		encoding.append("0x".getBytes());
		encoding.append((byte)oct1);
		encoding.append(" 0x".getBytes());
		encoding.append((byte)oct2);

		throw new CoderException("DERInputStream.readIndefiniteLengthDelimiter() - Expected 0x00 0x00, decoded '"+encoding.toHexString()+'\'');
	}
	
}
