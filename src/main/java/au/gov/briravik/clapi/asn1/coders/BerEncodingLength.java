/*
 * Measures the complete BER encoding of an object (identifier, length octets and contents) into
 * the inherited length field. Contents are measured by a BerValueLengthVisitor, and a contents
 * result of -1 means the indefinite form, so the whole size is reported as -1.
 */
package au.gov.briravik.clapi.asn1.coders;

import au.gov.briravik.clapi.asn1.ASN1Default;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.Optional;

import java.io.IOException;

final class BerEncodingLength extends LengthCalculator {

    /**
     * This visitor is reused across calls. consumeLength zeroes its total after each read, so one
     * object's contents never carry into the next measurement.
     */
    private final BerValueLengthVisitor valueLengthVisitor = new BerValueLengthVisitor();

    @Override
    protected void computeLength(ASN1Interface object) throws IOException, CoderException {
        if (object == null) {
            throw new IllegalArgumentException("BERGetLengthOfEncoding.getLengthOfEncoding(ASN1Interface) - The " +
                    "supplied object is null.");
        }

        /*
         * Special Cases
         * An optional without a value and a default holding its default value are not encoded,
         * so they have no length.
         */
        if (object instanceof Optional) {
            if (!((Optional) object).exists) {
                length = 0;
                return;
            }
        } else if (object instanceof ASN1Default) {
            if (((ASN1Default) object).hasDefaultValue()) {
                length = 0;
                return;
            }
        }

        object.accept(valueLengthVisitor);
        int valueLength = valueLengthVisitor.consumeLength();
        if (valueLength == -1) {
            length = -1;
        } else {
            // For example, 200 contents octets need 2 length octets (0x81 and then one size byte),
            // so an object whose tag takes one octet measures 1 + 2 + 200 = 203.
            length = encodedTagLength(object) + TagEncoder.getLengthOfLength(valueLength) + valueLength;
        }
    }
}
