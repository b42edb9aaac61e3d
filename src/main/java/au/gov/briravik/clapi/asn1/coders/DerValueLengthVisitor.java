/*
 * Counts the contents octets of a DER encoding into the public length field, and each visit adds
 * to that field rather than setting it. Primitive types add their own octet count. Implicit,
 * optional, default, choice, any-defined-by and tagged-provider wrappers pass the visit on to the
 * object they wrap, so the contents are counted once. Constructed elements, constructed octet
 * strings and explicit wrappers instead sum the full encodings of their children using a
 * LengthCalculator. DER needs a definite length, so a stopped element, or a -1 child of an
 * element, raises CoderException. The non-final element and explicit visits are where a subclass
 * can allow the indefinite form.
 */
package au.gov.briravik.clapi.asn1.coders;

import au.gov.briravik.clapi.asn1.ASN1Any;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.clapi.asn1.ASN1Default;
import au.gov.briravik.clapi.asn1.ASN1Element;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1TaggedProvider;
import au.gov.briravik.clapi.asn1.ASN1Visitable;
import au.gov.briravik.clapi.asn1.AbstractString;
import au.gov.briravik.clapi.asn1.AbstractTime;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1Boolean;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.Enumerated;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.ASN1ExtendedVisitor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

/**
 * Work out the length of the value encoding of an {@link ASN1Interface}.
 */
public class DerValueLengthVisitor implements ASN1ExtendedVisitor {
    /**
     * This running total is shared by every visit. Callers read it through consumeLength, which
     * also zeroes it; otherwise a second object's octets would be added to the first object's
     * total.
     */
    public int length = 0;

    public final int consumeLength() {
        int length = this.length;
        this.length = 0;
        return length;
    }

    @Override
    public final void visit(final ASN1TaggedProvider object) throws IOException, CoderException {
        // A provider with no tagged interface adds nothing.
        ASN1Visitable tagged = object.getHasATaggedInterface();
        if (tagged != null) {
            tagged.accept(this);
        }
    }

    /**
     * NULL has no contents octets, so the total is left unchanged.
     */
    @Override
    public final void visit(final Null object) throws IOException, CoderException {
    }

    @Override
    public final void visit(final ASN1Boolean object) throws IOException, CoderException {
        this.length += 1;
    }

    @Override
    public final void visit(final ASN1ObjectIdentifier object) throws IOException, CoderException {
        // For example, arcs 1.2.840 take one octet for the first two arcs, and 840 needs two 7-bit
        // groups, giving 3 in total.
        this.length += TagEncoder.getOidLength(object.toIntArray());
    }

    @Override
    public final void visit(final ASN1BitString object) throws IOException, CoderException {
        final int octetLength = object.bytes.length();
        // One extra octet comes before the bit data, because X.690 places the unused-bits count
        // there.
        this.length += (1 + octetLength);
    }

    @Override
    public final void visit(final Asn1Integer object) throws IOException, CoderException {
        this.length += object.getValueEncoding().length();
    }

    @Override
    public final void visit(final Enumerated object) throws IOException, CoderException {
        // Octets of the two's complement value, as DerEncoder writes it
        int i = object.value;
        // Zero still takes one octet. Otherwise octets are counted until the remaining bits are
        // pure sign extension. For example, 128 needs two octets (0x00 0x80) because its low byte
        // reads as negative, while -1 needs only one.
        if (i == 0) {
            ++this.length;
        } else {
            byte b;
            do {
                b = (byte) i;
                i >>= 8;
                ++this.length;
            } while (!((i == 0 && b >= 0) || (i == -1 && b < 0)));
        }
    }

    @Override
    public final void visit(final AbstractString object) throws IOException, CoderException {
        // A character set the platform cannot encode is reported as a CoderException.
        try {
            this.length += object.getValueEncoding().length();
        } catch (final UnsupportedEncodingException e) {
            throw new CoderException("DERGetLengthOfValueEncoding.visit(ASN1String) - The " +
                    "ASN1String cannot be encoded ?", e);
        }
    }

    @Override
    public final void visit(final AbstractTime object) throws IOException, CoderException {
        try {
            this.length += object.getValueEncoding().length();
        } catch (final UnsupportedEncodingException e) {
            throw new CoderException("DERGetLengthOfValueEncoding.visit(ASN1Time) - The ASN1Time " +
                    "cannot be encoded ?", e);
        }
    }

    @Override
    public void visit(ASN1Element object) throws IOException, CoderException {
        if (object instanceof OctetString) {
            final OctetString octetString = (OctetString) object;
            this.length += this.getValueLength(octetString);
        } else {
            // stopEncodingAt asks for the indefinite form, which DER forbids.
            if (object.stopEncodingAt) {
                throw new CoderException("DERGetLengthOfValueEncoding.visit(ASN1Constructed) - DER does not support " +
                        "Indefinate Length Encodings via stopAt().");
            }

            final Iterator<ASN1Interface> iterator = object.iterator();

            // takeLength gives each child's tag, length and contents together, so the parent's
            // contents are the sum of its children's full encodings.
            final LengthCalculator lengthCalulator = new LengthCalculator();

            while (iterator.hasNext()) {
                final ASN1Interface next = iterator.next();
                next.accept(lengthCalulator);
                final int length = lengthCalulator.takeLength();
                if (length == -1) {
                    throw new CoderException("DERGetLengthOfValueEncoding.visit(ASN1Constructed) - DER does not " +
                            "support Indefinate Length Encodings.");
                } else {
                    this.length += length;
                }
            }
        }
    }

    @Override
    public void visit(ASN1Explicit object) throws IOException, CoderException {
        // Explicit tagging nests the wrapped object inside, so the contents here are its whole
        // encoding, not just its contents.
        LengthCalculator calulator = new LengthCalculator();
        object.getWrapped().accept(calulator);
        this.length += calulator.takeLength();
    }

    @Override
    public final void visit(final ASN1Implicit object) throws IOException, CoderException {
        // Implicit tagging replaces only the tag, so the contents are those of the wrapped object.
        object.getWrapped().accept(this);
    }

    @Override
    public final void visit(final Optional object) throws IOException, CoderException {
        // Check the optionality and set the length
        if (object.exists) {
            // An absent optional contributes no octets.
            object.getWrapped().accept(this);
        }
    }

    @Override
    public final void visit(final ASN1Default object) throws IOException, CoderException {
        // If default is not set we actually encode the value
        if (!object.hasDefaultValue()) {
            // A value equal to its default is left out of the encoding.
            object.getWrapped().accept(this);
        }
    }

    /**
     * Only the selected alternative is measured.
     */
    @Override
    public final void visit(final Choice object) throws IOException, CoderException {
        // The choice is at this object so visit that object.
        object.getChoice().accept(this);
    }

    @Override
    public final void visit(final ASN1AnyDefinedBy object) throws IOException, CoderException {
        // Without a wrapped value there is nothing to measure, so the missing mapping is reported
        // instead of counting zero.
        ASN1Visitable wrapped = object.getWrapped();
        if (wrapped != null) {
            wrapped.accept(this);
        } else {
            throw new CoderException("DERGetLengthOfValueEncoding.visit(ASN1AnyDefinedBy) - The anyDefinedBy in " +
                    "ASN1AnyDefinedBy is null, check the mappings.");
        }
    }

    @Override
    public final void visit(final ASN1Any object) {
        // An Any supplies its own contents size.
        this.length += object.getLengthOfValueEncoding();
    }

    private int getValueLength(final OctetString object) throws IOException, CoderException {
        if (object.stopEncodingAt) {
            throw new CoderException("DERGetLengthOfValueEncoding.getLengthOfValueEncoding(ASN1Object) - DER does " +
                    "not support Indefinate Length Encodings via stopAt().");
        } else if (object.isConstructedForm()) {

            // Segments are summed as full encodings, and a constructed string with no segments has
            // 0 contents octets.
            int valueLength = 0;
            if (object.countComponents() != 0) {

                Iterator<ASN1Interface> iterator = object.iterator();

                LengthCalculator calulator = new LengthCalculator();
                while (iterator.hasNext()) {
                    ASN1Interface next = iterator.next();
                    next.accept(calulator);
                    int length = calulator.takeLength();
                    if (length == -1) {
                        throw new CoderException("DERGetLengthOfValueEncoding.getLengthOfValueEncoding" +
                                "(ASN1Object) - DER does not support Indefinate Length Encodings.");
                    } else {
                        valueLength += length;
                    }
                }
            }
            return valueLength;
        } else {
            // A primitive string's contents are its raw bytes.
            return object.getValue().length();
        }
    }
}
