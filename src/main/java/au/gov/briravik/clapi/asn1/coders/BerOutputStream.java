package au.gov.briravik.clapi.asn1.coders;

import au.gov.briravik.clapi.asn1.ASN1Element;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.SetOf;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * BER encoder that can leave an element open with an indefinite length and finish it on a later
 * visit. The visit state records how far each element has been written.
 */
public final class BerOutputStream extends DerEncoder {

    private final BerEncodingLength lengthVisitor = new BerEncodingLength();
    private final BerValueLengthVisitor valueLengthVisitor = new BerValueLengthVisitor();

    public BerOutputStream(final OutputStream out) {
        super(out);
    }

    @Override
    public void visit(final ASN1Element object) throws IOException, CoderException {

        if (object == null) {
            throw new IllegalArgumentException("BEROutputStream.visit(ASN1Constructed) - The supplied " +
                    "ASN1Cosntructed is null.");
        }

        if (object instanceof SetOf) {
            // SetOf is handled by the DER encoder
            super.visit(object);
        } else {

            // Retrieve the State
            final VisitState objectState = getVisitState(object);

            // if it has been fully visited we can jump out.
            if (objectState.state == "FULLY_VISITED") return;

            // otherwise you are not fully visited
            if (objectState.state == "NOT_VISITED") {

                // The tag and length are written before any content. A length of -1 goes out as
                // the single octet 0x80.
                writeTag(object);

                object.accept(this.valueLengthVisitor);
                int length = this.valueLengthVisitor.consumeLength();
                this.writeLength(length);
                // The length is kept so the end-of-contents octets are written only for indefinite
                // lengths, even when the element is finished on a later visit.
                objectState.length = length;

                // Set the encoder
                object.encoder = this;

                // a stopped object cannot be finished yet
                if (object.stopEncodingAt) {
                    // you cannot fully visited at this time as it is stopped
                    objectState.state = "PARTIALLY_VISITED";
                    // The value stays open. The next visit takes the resume path below and writes
                    // the children.
                    return;
                }

                if (object instanceof OctetString) {
                    this.visitStringConstructed((OctetString) object);
                } else {
                    // and wont stop, make sure that all children fully visited.
                    if (!this.childrenFullyVisited(object)) {
                        // A child is still partly written. This element stays open so later
                        // siblings are not written ahead of it.
                        objectState.state = "PARTIALLY_VISITED";
                        return;
                    }
                }
            } else {
                // Resume path. Children that are already fully visited return at once, so
                // repeating the iteration writes only what is unfinished.
                if (object instanceof OctetString) {
                    this.visitStringConstructed((OctetString) object);
                } else if (!this.childrenFullyVisited(object)) {
                    // some children are still unfinished
                    return;
                }
            }

            // It is fully visited
            if (objectState.length == -1) {
                // if it was an indefinite length then write the end-of-contents delimiter
                this.writeIndefiniteLengthDelimiter();
            }

            // Set to fully visited
            objectState.state = "FULLY_VISITED";

        }
    }

    @Override
    public void visit(final ASN1Explicit object) throws IOException, CoderException {
        if (object == null) {
            throw new IllegalArgumentException("BEROutputStream.visit(ASN1Explicit) - The supplied object is null.");
        }

        VisitState analysiedState = getVisitState(object);

        // If it has been fully visited there is no reason to go any further
        if (analysiedState.state == "FULLY_VISITED") return;

        // Get the Wrapped
        ASN1TaggedObject wrapped = object.getWrapped();

        // find its actual length
        wrapped.accept(this.lengthVisitor);
        // The explicit wrapper's own length is the full encoding length of the wrapped element, or
        // -1.
        int lengthOfWrapped = this.lengthVisitor.takeLength();

        if (analysiedState.state == "NOT_VISITED") {
            // write our tag and the length AKA: the length of the encoding of the wrapped
            writeTag(object);
            writeLength(lengthOfWrapped);
            wrapped.accept(this);
        } else if (analysiedState.state == "PARTIALLY_VISITED") {
            wrapped.accept(this);
        }

        // The wrapper takes the wrapped element's state. It is finished exactly when the inner
        // element is, and stays open while the inner one does.
        analysiedState = getVisitState(wrapped);
        this.setVisitState(object, analysiedState);

        if (analysiedState.state == "FULLY_VISITED") {

            if (lengthOfWrapped == -1) {
                // This delimiter follows the one written by the inner element.
                this.writeIndefiniteLengthDelimiter();
            }
        }
    }

    /**
     * -1 writes 0x80 (indefinite form). Any other length uses the definite form. The argument is
     * returned unchanged.
     */
    @Override
    int writeLength(int length) throws IOException {
        if (length == -1) {
            super.write(128);
        } else {
            super.writeLength(length);
        }
        return length;
    }

    /**
     * Writes the end-of-contents octets of an indefinite length encoding.
     */
    protected void writeIndefiniteLengthDelimiter() throws IOException, CoderException {
        // Two zero octets close an indefinite-length value.
        write(0);
        write(0);
    }

    /**
     * Iterate through all the children making sure they have been visited.
     * (AKA: all there values have been written).
     *
     * @return true if we have written all the children
     */
    private boolean childrenFullyVisited(final ASN1Element object) throws IOException, CoderException {
        // Stops at the first child that is not fully visited, so no later sibling is written
        // before it.
        Iterator<ASN1Interface> iterator = object.iterator();

        while (iterator.hasNext()) {
            final ASN1Interface next = iterator.next();

            next.accept(this);
            if (getVisitState(next).state != "FULLY_VISITED") {
                return false;
            }

        }
        return true;
    }

    /**
     * A constructed string writes each segment as its own encoding. A primitive string writes its
     * raw value octets.
     */
    private void visitStringConstructed(final OctetString object) throws IOException, CoderException {
        if (object == null) {
            throw new IllegalArgumentException("BEROutputStream.encodeOctetsValue(ASN1OctetString) - The supplied " +
                    "object is null.");
        }

        if (object.isConstructedForm()) {
            if (object.countComponents() != 0) {
                final Iterator<ASN1Interface> iterator = object.iterator();
                while (iterator.hasNext()) {
                    // Every component of a constructed string must be an OctetString, or the cast
                    // fails.
                    final OctetString o = (OctetString) iterator.next();
                    if (o.stopEncodingAt) {
                        // A segment left open would make the fragmented string resumable only
                        // partly, so open segments are rejected.
                        throw new CoderException("BEROutputStream.encodeOctetsValue(ASN1OctetString) - A " +
                                "fragmented ASN1OctetString cannot contain ASN1OctetStrings that have there " +
                                "stopEncodingAt set.");
                    } else {
                        o.accept(this);
                    }
                }
            }
        } else {
            writeArray(object.getValue());
        }
    }
}
