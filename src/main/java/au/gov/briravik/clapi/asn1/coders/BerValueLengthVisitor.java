/*
 * Extends the DER contents measurement with BER's indefinite form. A stopped element or a
 * constructed octet string yields -1, and a -1 from an explicit wrapper or from any child replaces
 * the running total. All other types fall through to the inherited DER rules.
 */
package au.gov.briravik.clapi.asn1.coders;

import au.gov.briravik.clapi.asn1.ASN1Element;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.OctetString;

import java.io.IOException;
import java.util.Iterator;

/**
 * Work out the length of the value encoding of an {@link ASN1Interface}.
 */
public final class BerValueLengthVisitor extends DerValueLengthVisitor {

    @Override
    public void visit(final ASN1Explicit object) throws IOException, CoderException {
        if (object == null) {
            throw new IllegalArgumentException("BERGetLengthOfValueEncoding.visit(ASN1Explicit) - The supplied object is null.");
        }

        // Explicit contents are the wrapped object's whole encoding, including its tag and length,
        // and a fresh calculator measures it on each call.
        final BerEncodingLength calculator = new BerEncodingLength();
        object.getWrapped().accept(calculator);
        final int length = calculator.takeLength();

        if (length == -1) {
            this.length = -1;
        } else {
            this.length += length;
        }
    }

    @Override
    public void visit(final ASN1Element object) throws IOException, CoderException {

        if (object == null) {
            throw new IllegalArgumentException("BERGetLengthOfValueEncoding.visit(ASN1Constructed) - The supplied " +
                    "object is null.");
        }

        // A stopped element is written open-ended, so its contents size is unknown and its
        // children are not measured.
        if (object.stopEncodingAt) {
            // It is a stop, this is the indefinate form
            this.length = -1;
            return;
        }

        if (object instanceof OctetString) {
            final int length = this.getValueLength((OctetString) object);
            if (length == -1) {
                this.length = -1;
            } else {
                this.length += length;
            }
        } else {

            // The full encoding of each child is summed. For example, children of 3 and 5 octets
            // give 8 contents octets.
            final BerEncodingLength calulator = new BerEncodingLength();

            final Iterator<ASN1Interface> iterator = object.iterator();
            while (iterator.hasNext()) {
                final ASN1Interface next = iterator.next();

                // Check we got a length and count it
                // The lengths are rolled up to include there length lengths encoding
                next.accept(calulator);
                final int length = calulator.takeLength();

                // The first indefinite child makes the parent indefinite as well, and the
                // remaining children are skipped.
                if (length == -1) {
                    this.length = -1;
                    return;
                } else {
                    this.length += length;
                }
            }
        }
    }

    private int getValueLength(final OctetString object) {
        // A constructed octet string is always treated as indefinite here, whatever its segments
        // hold, while a primitive one counts its bytes.
        if (object.isConstructedForm()) {
            return -1;
        } else {
            return object.getValue().length();
        }
    }

}
