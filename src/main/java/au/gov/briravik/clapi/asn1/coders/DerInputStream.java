/*
 * Decodes DER data from a byte stream into ASN.1 objects through visit methods, one per kind of
 * node, keeping each node's progress in a VisitState held in visitStates. Primitive values are
 * decoded at once. Constructed elements only read their tag and length, record where their
 * contents start and set themselves as decoder, so getComponent, nextComponent, decodeFully and
 * decodeWrappedFully can pull components later in stream order. Wrapper nodes such as explicit,
 * implicit, optional, choice and any-defined-by copy the state of the node they wrap. Trial
 * decodes use mark and reset, with a stack of byte counts keeping bytesRead in step with the
 * stream position.
 */
package au.gov.briravik.clapi.asn1.coders;

import au.gov.briravik.clapi.asn1.ASN1Any;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.clapi.asn1.ASN1Boolean;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.ASN1Constructed;
import au.gov.briravik.clapi.asn1.ASN1Default;
import au.gov.briravik.clapi.asn1.ASN1Element;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1InputStream;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.ASN1TaggedProvider;
import au.gov.briravik.clapi.asn1.ASN1Wrapper;
import au.gov.briravik.clapi.asn1.AbstractString;
import au.gov.briravik.clapi.asn1.AbstractTime;
import au.gov.briravik.clapi.asn1.Asn1Tag;
import au.gov.briravik.clapi.asn1.ConstructedOf;
import au.gov.briravik.clapi.asn1.DecodeException;
import au.gov.briravik.clapi.asn1.Enumerated;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Stack;

public class DerInputStream extends ASN1InputStream {

	/**
	 * Decoding progress of a single node.
	 */
	static final class VisitState {
		/**
		 * States are compared with ==. This works because every assignment uses one of the same
		 * three string literals, which Java interns, so a state string built any other way would
		 * never match.
		 */
		public String state = "NOT_VISITED";
		/**
		 * Holds the content length from decodeLength, or -1 for indefinite length.
		 */
		public int length = 0;
		/**
		 * Holds bytesRead as it stood right after the length octets, so bytesRead - start is how
		 * much of the contents has been consumed.
		 */
		public int start = 0;
	}

	// Byte counts saved by mark(int), restored by reset()
	private Stack<Integer> marks;
	/**
	 * Holds one entry per node reached. Entries are created on first lookup and are removed only
	 * by nextComponent.
	 */
	private final NodeVisitTable visitStates = new NodeVisitTable();

	public DerInputStream(InputStream stream) {
		super(stream);
	}

	/**
	 * Creates and stores a NOT_VISITED entry on first lookup, so callers always get an entry they
	 * can update in place.
	 */
	final VisitState getVisitState(ASN1Interface location) {
		VisitState visitState = (VisitState) visitStates.get(location);
		if (visitState == null) {
			visitState = new VisitState();
			visitStates.put(location, visitState);
		}
		return visitState;
	}

	/**
	 * Copies the three fields rather than sharing the object. Later progress of the source node is
	 * therefore not seen by the target until it is copied again.
	 */
	private void copyVisitState(ASN1Interface location, VisitState copy) {
		VisitState visitState = getVisitState(location);
		visitState.state = copy.state;
		visitState.length = copy.length;
		visitState.start = copy.start;
	}

	private void removeVisitState(ASN1Interface location) {
		if (location != null)
			visitStates.remove(location);
	}

	/**
	 * Delegates to the primitive behind the provider. When there is none, nothing is read and the
	 * entry stays NOT_VISITED.
	 */
	public final void visit(ASN1TaggedProvider location) throws IOException, CoderException {

		VisitState visitState = getVisitState(location);

		if (visitState.state == "FULLY_VISITED")
			return;

		ASN1Interface primitive = location.getPrimitive();

		if (primitive != null) {
			primitive.accept(this);
			copyVisitState(location, getVisitState(primitive));
		}
	}

	public final void visit(Null location) throws IOException, CoderException {

		VisitState visitState = getVisitState(location);
		if (visitState.state == "FULLY_VISITED")
			return;

		decodeTag(location);
		int length = decodeLength();

		if (length != 0)
			throw new CoderException("DERInputStream.visit(ASN1Null) - Improperly encoded ASN1Null, the length should be 0, not '" + length
					+ '\'');

		visitState.state = "FULLY_VISITED";
	}

	public void visit(ASN1Boolean asn1Bool) throws IOException, CoderException {

		VisitState visitState = getVisitState(asn1Bool);

		if (visitState.state == "FULLY_VISITED")
			return;

		decodeTag(asn1Bool);

		int length = decodeLength();
		if (length != 1)
			throw new CoderException("DERInputStream.visit(ASN1Boolean) - The value length for an ASN1Boolean must be 1.");

		// DER allows only 0xFF and 0x00; BerInputStream overrides this method to accept any
		// nonzero value.
		int value = read();

		if (value == 0xFF)
			asn1Bool.setValue(true);
		else if (value == 0)
			asn1Bool.setValue(false);
		else
			throw new CoderException(
					"DERInputStream.visit(ASN1Boolean) - Improperly encoded ASN1Boolean, DER encoding only supprts 0xFF for true and 0x00 for false.");

		visitState.state = "FULLY_VISITED";
	}

	public final void visit(ASN1ObjectIdentifier oid) throws IOException, CoderException {

		VisitState visitState = getVisitState(oid);

		if (visitState.state == "FULLY_VISITED")
			return;

		decodeTag(oid);

		int length = decodeLength();
		if (2 > length)
			throw new CoderException("DERInputStream.visit(ASN1ObjectIdentifier) - Improperly encoded Oid, must have at least 2 bytes.");

		int value = read();
		// The first content octet holds 40 * first + second; for 0x2A (42), second is 2 and first
		// is 1.
		int second = value % 40;
		int first = (value - second) / 40;
		StringBuffer temp = new StringBuffer();
		temp.append(first);
		temp.append('.');
		temp.append(second);

		value = 0;
		for (int i = 1; i < length; i++) {
			int j = read();
			// Later arcs are base-128, with the high bit set on every octet but the last. For
			// example 0x86 0x48 gives (6 << 7) + 0x48 = 840, so 2A 86 48 becomes 1.2.840.
			value = (value << 7) + (j & 0x7F);

			if ((j & 0x80) == 0) {
				temp.append('.');
				temp.append(value);
				value = 0;
			}
		}

		oid.setOid(new Oid(temp.toString()));
		visitState.state = "FULLY_VISITED";
	}

	public void visit(ASN1BitString bitString) throws IOException, CoderException {

		VisitState visitState = getVisitState(bitString);

		if (visitState.state == "FULLY_VISITED")
			return;

		decodeTag(bitString);

		// Only the primitive form is handled; the constructed form is rejected after its tag has
		// been read.
		if (bitString.isConstructedForm())
			throw new CoderException(
					"DERInputStream.visit(ASN1BitString) - We do not internally support fragmented ASN1BitString's !");

		int length = decodeLength();

		// Zero content octets leave the value unset. Otherwise the first octet counts the unused
		// bits in the last byte, and the remaining octets are the bits.
		if (length == 0) {
			visitState.state = "FULLY_VISITED";
			return;
		}

		length--;
		int extraLength = read();

		byte[] buffer = readValue(length);

		try {
			bitString.setValue(new ByteArray(buffer, false), extraLength);
		}
		catch (IllegalArgumentException ila) {
			throw new CoderException("DERInputStream.visit(ASN1BitString) - ", ila);
		}

		visitState.state = "FULLY_VISITED";
	}

	public final void visit(Asn1Integer asn1Int) throws IOException, CoderException {

		VisitState visitState = getVisitState(asn1Int);

		if (visitState.state == "FULLY_VISITED")
			return;

		decodeTag(asn1Int);

		int length = decodeLength();
		byte[] toBuffer = readValue(length);
		// BigInteger reads the bytes as big-endian two's complement, so 0x80 gives -128 and 0x00
		// 0x80 gives 128.
		BigInteger integer = new BigInteger(toBuffer);
		asn1Int.setValue(integer);

		visitState.state = "FULLY_VISITED";
	}

	public final void visit(Enumerated enumerated) throws IOException, CoderException {

		VisitState visitState = getVisitState(enumerated);

		if (visitState.state == "FULLY_VISITED")
			return;

		decodeTag(enumerated);

		int length = decodeLength();
		byte[] toBuffer = readValue(length);

		int value = 0;
		// Unlike INTEGER, the bytes are accumulated as an unsigned big-endian int, so 0xFF gives
		// 255 and 0x01 0x00 gives 256.
		for (int i = 0; i < toBuffer.length; i++)
			value = (value << 8) + (toBuffer[i] & 0xFF);

		enumerated.setValue(value);

		visitState.state = "FULLY_VISITED";
	}

	public final void visit(AbstractString string) throws IOException, CoderException {

		VisitState visitState = getVisitState(string);

		if (visitState.state == "FULLY_VISITED")
			return;

		ByteArray tagEncoding = null;

		// In a choice the tag must match exactly, because the tag is what selects the alternative.
		// Elsewhere any universal tag is accepted, and its identifier octets are kept in encoding
		// so the string's actual type is retained. An implicitly wrapped string reads no tag here
		// and keeps encoding null.
		if (string.inChoice) { // If the parent is a choice
			decodeTag(string);
		}
		else {
			if (!string.getImplicitlyWrapped()) {
				Asn1Tag temp = new Asn1Tag(0);
				readTag(temp);

				if (!temp.isUniversal())
					throw new CoderException("DERInputStream.visit(ASN1String) - Tag's don't match ! Decoded Tag '"
							+ TagEncoder.encodeIdentifier(temp).toHexString() + "' expected '"
							+ TagEncoder.encodeIdentifier(string.getTag()).toHexString() + '\'');

				tagEncoding = TagEncoder.encodeIdentifier(temp);
			}
		}

		int length = decodeLength();
		byte[] toBuffer = readValue(length);

		string.setValueEncoding(new ByteArray(toBuffer, false));
		string.encoding = tagEncoding;
		visitState.state = "FULLY_VISITED";
	}

	public final void visit(AbstractTime time) throws IOException, CoderException {

		VisitState visitState = getVisitState(time);

		if (visitState.state == "FULLY_VISITED")
			return;

		decodeTag(time);

		int length = decodeLength();
		byte[] toBuffer = readValue(length);

		try {
			// setEncoding's DecodeException is rethrown as a CoderException, so callers see a
			// single decoding exception type.
			time.setEncoding(new ByteArray(toBuffer, false));
		}
		catch (DecodeException ej1) {
			throw new CoderException("DERInputStream.visit(ASN1Time)", ej1);
		}

		visitState.state = "FULLY_VISITED";
	}

	public final void visit(ASN1Element location) throws IOException, CoderException {

		VisitState visitState = getVisitState(location);

		if (visitState.state == "FULLY_VISITED")
			return;

		// A reused SEQUENCE OF or SET OF drops components from any earlier decode before new ones
		// are read.
		if (location instanceof ConstructedOf)
			location.clearComponents();

		// Only the tag and length are read. The contents stay in the stream, to be decoded later
		// through location.decoder using the length and start recorded here. A PARTIALLY_VISITED
		// element is left untouched.
		if (visitState.state == "NOT_VISITED") {
			decodeTag(location);
			int length = decodeLength();

			location.decoder = this;
			visitState.length = length;
			visitState.start = super.bytesRead;

			visitState.state = "PARTIALLY_VISITED";
		}
	}

	public final void visit(ASN1Explicit explicit) throws IOException, CoderException {

		VisitState visitState = getVisitState(explicit);

		if (visitState.state == "FULLY_VISITED")
			return;

		if (visitState.state == "NOT_VISITED") {
			// The wrapped value is visited straight away, since an explicit tag's contents are a
			// complete encoding of it. The outer length is kept so decodeWrappedFully can tell
			// whether an end-of-contents marker follows.
			decodeTag(explicit);
			int length = decodeLength();
			int start = super.bytesRead;

			ASN1TaggedObject wrapped = explicit.getWrapped();

			wrapped.accept(this);
			explicit.decoder = this;

			visitState.state = getVisitState(wrapped).state;
			visitState.length = length;
			visitState.start = start;
		}
	}

	public final void visit(ASN1Implicit implicit) throws IOException, CoderException {

		VisitState visitState = getVisitState(implicit);

		if (visitState.state == "FULLY_VISITED")
			return;

		if (visitState.state == "NOT_VISITED") {
			// Only the replacing tag is read here. decodeTag returns early for an implicitly
			// wrapped object, so the wrapped value then reads only its length and contents.
			decodeTag(implicit);

			ASN1TaggedObject wrapped = implicit.getWrapped();
			wrapped.accept(this);
			// The constructed bit came from the outer identifier octet, so it is copied onto the
			// wrapped tag.
			wrapped.getTag().setConstructed(implicit.isConstructed());

			copyVisitState(implicit, getVisitState(wrapped));
			implicit.decoder = this;
		}
	}

	public final void visit(Optional optional) throws IOException, CoderException {

		VisitState visitState = getVisitState(optional);

		if (visitState.state == "FULLY_VISITED")
			return;

		// Any exception from the trial decode, whether a decoding error or end of stream, rewinds
		// to the mark and records the value as absent.
		try {
			mark(10 * 1024);
			ASN1Interface wrapped = optional.getWrapped();
			wrapped.accept(this);

			optional.setExists(true);
			copyVisitState(optional, getVisitState(wrapped));
			optional.decoder = this;
		}
		catch (Exception e) {
			reset();
			optional.setExists(false);
			optional.decoder = null;
			visitState.state = "FULLY_VISITED";
		}
	}

	public final void visit(ASN1Default asn1Default) throws IOException, CoderException {

		VisitState visitState = getVisitState(asn1Default);

		if (visitState.state == "FULLY_VISITED")
			return;

		// On any failure the stream is rewound and the default value is set in place of a decoded
		// one.
		try {
			mark(10 * 1024);
			ASN1Interface wrapped = asn1Default.getWrapped();
			wrapped.accept(this);

			copyVisitState(asn1Default, getVisitState(wrapped));
			asn1Default.decoder = this;
		}
		catch (Exception e) {
			reset();
			asn1Default.setDefaultValue();
			asn1Default.decoder = null;
			visitState.state = "FULLY_VISITED";
		}
	}

	public final void visit(Choice choice) throws IOException, CoderException {

		VisitState visitState = getVisitState(choice);

		if (visitState.state == "FULLY_VISITED")
			return;

		boolean matched = false;
		// Alternatives are tried in iteration order, and the first to decode without an exception
		// wins. An earlier alternative that also accepts the encoding therefore hides later ones.
		// Each failure rewinds to the mark before the next try.
		for (Iterator i = choice.iterator(); i.hasNext() && !matched;) {
			ASN1TaggedObject object = (ASN1TaggedObject) i.next();

			mark(10 * 1024);
			try {
				object.accept(this);
			}
			catch (Exception e) {
				reset();
				continue;
			}

			choice.setChoice(object);

			matched = true;
			copyVisitState(choice, getVisitState(object));
			choice.decoder = this;
		}

		// This error propagates, so an enclosing optional or default wrapper can still treat the
		// choice as absent.
		if (!matched)
			throw new CoderException("DERInputStream.visit(ASN1Choice) - A choice was not found.");
	}

	public final void visit(ASN1AnyDefinedBy any) throws IOException, CoderException {

		VisitState visitState = getVisitState(any);

		if (visitState.state == "FULLY_VISITED")
			return;

		ASN1Interface wrapped = any.getWrapped();
		// The wrapped type must be set before decoding; it is not chosen from the data here.
		if (wrapped == null)
			throw new CoderException(
					"DERInputStream.visit(ASN1AnyDefinedBy) - the any inside the AnyDefinedBy is null, check that the mappings are correct.");

		wrapped.accept(this);

		copyVisitState(any, getVisitState(wrapped));
		any.decoder = this;
	}

	public final void visit(ASN1Any any) throws IOException, CoderException {

		VisitState visitState = getVisitState(any);

		if (visitState.state == "FULLY_VISITED")
			return;

		// Any tag is accepted and the contents are kept as raw bytes without parsing, so a
		// constructed value stays undecoded. An indefinite length fails in readValue.
		Asn1Tag tag = new Asn1Tag(0);
		readTag(tag);

		byte[] value = readValue(decodeLength());

		any.setTag(tag);
		any.setValue(new ByteArray(value, false));

		visitState.state = "FULLY_VISITED";
	}

	/*
	 * Reads the value octets of a primitive encoding.
	 */
	private byte[] readValue(int length) throws IOException, CoderException {
		// A length of -1 comes only from a subclass decodeLength signalling indefinite length,
		// which a primitive value may not use.
		if (length < 0)
			throw new CoderException("DERInputStream.readValue(int) - A primitive encoding cannot have an indefinite length.");

		// readNBytes grows its buffer as data arrives, so a false length allocates nothing up front
		byte[] value = readNBytes(length);
		// A short array means the stream ended before the value did.
		if (value.length < length)
			throw new CoderException("DERInputStream.readValue(int) - The encoding ends before the end of the value.");

		return value;
	}

	int decodeLength() throws IOException, CoderException {

		int it1 = read();
		if (it1 == -1)
			throw new EOFException("DERInputStream.decodeLength()");

		if (it1 == 0x80)
			throw new CoderException("DERInputStream.decodeLength() - DER does not support Indefinite Length Encoding");

		// Short form: a length from 0 to 127 is the octet itself.
		if ((it1 & 0x80) == 0x0)
			return it1;

		// Long form: the low seven bits count the length octets that follow, at most four here.
		// For example 0x82 0x01 0x2C gives (0x01 << 8) + 0x2C = 300.
		if ((it1 & 0x7F) > 4)
			throw new CoderException("DERInputStream.decodeLength() - A length of " + (it1 & 0x7F) + " octets is not supported.");

		byte[] buffer = new byte[(it1 & 0x7F)];

		if (read(buffer) < buffer.length)
			throw new EOFException("DERInputStream.decodeLength()");

		int value = 0;
		for (int i = 0; i < buffer.length; i++)
			value = (value << 8) + (buffer[i] & 0xFF);

		// Four octets with the top bit set overflow int into a negative value, which is rejected
		// here.
		if (value < 0)
			throw new CoderException("DERInputStream.decodeLength() - The length is too large.");

		return value;
	}

	final int decodeTag(ASN1TaggedObject location) throws IOException, CoderException {

		// The enclosing implicit wrapper has already consumed the identifier octets, so nothing is
		// read and 0 is returned.
		if (location.getImplicitlyWrapped())
			return 0;

		Asn1Tag temp = new Asn1Tag(0);
		int numBytes = readTag(temp);

		Asn1Tag tag = location.getTag();
		// Only class and number are compared, so the constructed bit is not checked before the
		// decoded tag is copied onto the object.
		if ((tag.tagClass != temp.tagClass) || (tag.tagNumber != temp.tagNumber))
			throw new CoderException("DERInputStream.decodeTag(ASN1Object) - Tag's don't match ! Decoded Tag '"
					+ TagEncoder.encodeIdentifier(temp).toHexString() + "' expected '" + TagEncoder.encodeIdentifier(tag).toHexString()
					+ '\'');

		tag.copyFrom(temp);

		return numBytes;
	}

	private int readTag(Asn1Tag last) throws IOException {

		int thirdByte, numBytes = 1;

		int firstByte = read();
		if (firstByte == -1)
			throw new EOFException("DERInputStream.decodeTag(ASN1Tag)");

		// The top two bits of the first octet give the class and bit 6 gives the form. Low five
		// bits equal to 0x1F mean the tag number follows in base-128 octets.
		last.setTagClass(firstByte & 0xC0);
		last.setForm(firstByte & Asn1Tag.CONSTRUCTED);

		if ((firstByte & 0x001F) == 0x1F) {
			int next = 0;

			do {
				thirdByte = read();
				if (thirdByte == -1)
					throw new EOFException("DERInputStream.decodeTag(ASN1Tag)");
				numBytes++;
				// For 0x9F 0x81 0x00 the number is (1 << 7) + 0 = 128, and numBytes ends at 3,
				// counting every identifier octet.
				next = (next << 7) + (thirdByte & 0x7F);
			}
			while ((thirdByte & 0x80) != 0);

			last.tagNumber = next;
		}
		else
			last.tagNumber = firstByte & 0x1F;

		return numBytes;
	}

	public final int read() throws IOException {
		// Single-byte reads go through here so that bytesRead stays exact; the start and length
		// checks and the mark stack depend on it.
		int value = super.in.read();
		if (value == -1)
			return -1;
		super.bytesRead++;
		return value & 0xFF;
	}

	public final void close() throws IOException {
		if (super.in != null) {
			super.in.close();
			// Clearing in makes a second close do nothing.
			super.in = null;
		}
	}

	public final void mark(int readLimit) {
		// The underlying stream restores its position but not the count, so the count is pushed
		// for reset to restore, and nested marks stack up. Reading more than 10 KiB past a mark
		// may make reset fail, as the InputStream contract allows.
		super.in.mark(readLimit);
		if (marks == null)
			marks = new Stack<>();
		marks.push(Integer.valueOf(super.bytesRead));
	}

	public final void reset() throws IOException {
		super.in.reset();
		if (marks == null)
			throw new IllegalStateException("DERInputStream.reset() - The stack is null, you must call a mark(int) before a reset().");
		if (marks.size() == 0)
			throw new IllegalStateException("DERInputStream.reset() - The stack is empty, an extra reset() was called.");
		// Restores the count saved by the latest mark, so each reset must pair with one earlier
		// mark.
		super.bytesRead = marks.pop();
	}

	public final boolean markSupported() {
		return super.in.markSupported();
	}

	public final void decodeFully(ASN1Element element) throws IOException, CoderException {

		VisitState visitState = getVisitState(element);

		if (visitState.state == "FULLY_VISITED")
			return;

		// For a SEQUENCE OF or SET OF, the last component handed out may still be partial. It is
		// completed before decodeSequenceOf reads the rest of the contents.
		if (element instanceof ConstructedOf) {
			int decoded = ((ConstructedOf) element).getComponentCount();
			if (decoded > 0)
				element.getComponent(decoded - 1).decodeFully();
			decodeSequenceOf((ConstructedOf) element);
		}
		else {
			// When components come through getComponent below, each one is completed before a
			// later index is reached, so only the last needs an explicit decodeFully.
			ASN1Interface last = null;
			for (int i = 0; i < element.getComponentCount(); i++)
				last = element.getComponent(i);
			if (last != null)
				last.decodeFully();
		}

		// A subclass decodeSequenceOf may already have consumed the end-of-contents marker and set
		// FULLY_VISITED, which skips the delimiter read here. Clearing decoder ends lazy access to
		// the element.
		if (visitState.state != "FULLY_VISITED") {
			if (visitState.length == -1)
				readIndefiniteLengthDelimiter();
			visitState.state = "FULLY_VISITED";
			element.decoder = null;
		}
	}

	protected void decodeSequenceOf(ConstructedOf constructedOf) throws IOException, CoderException {

		VisitState visitState = getVisitState(constructedOf);

		// A primitive encoded octet string carries its value directly
		if (constructedOf instanceof OctetString && !constructedOf.isConstructedForm()) {
			byte[] toBuffer = readValue(visitState.length);
			((OctetString) constructedOf).setValue(new ByteArray(toBuffer, false));
			return;
		}

		// Each component is fully decoded before the next, so bytesRead shows how far into the
		// contents decoding has got. With start 10 and length 6, components are read while
		// bytesRead is below 16.
		while (super.bytesRead - visitState.start < visitState.length) {
			ASN1Interface component;
			try {
				component = constructedOf.newComponent();
			}
			catch (Exception e) {
				throw new CoderException("DERInputStream.decodeSequenceOf(ASN1SequenceOf) - ", e);
			}
			component.accept(this);
			component.decodeFully();
			constructedOf.addComponent(component);
		}
	}

	public final void decodeWrappedFully(ASN1Wrapper wrapper) throws IOException, CoderException {

		VisitState visitState = getVisitState(wrapper);

		if (visitState.state == "FULLY_VISITED")
			return;

		ASN1Interface wrapped = wrapper.wrapped;
		VisitState wrappedState = getVisitState(wrapped);

		if (wrappedState.state != "FULLY_VISITED")
			wrapped.decodeFully();

		// A wrapper's contents are the wrapped value, so the wrapper is complete once that value
		// is. Only an explicit tag has its own length, and when that length is -1 an
		// end-of-contents marker follows the wrapped value.
		if (wrappedState.state == "FULLY_VISITED") {
			if (wrapper instanceof ASN1Explicit && visitState.length == -1)
				readIndefiniteLengthDelimiter();
			visitState.state = "FULLY_VISITED";
		}
		else
			copyVisitState(wrapper, wrappedState);
	}

	public final ASN1Interface getComponent(ASN1Constructed constructed, int index) throws IOException, CoderException {

		int count = 0;
		VisitState visitState = getVisitState(constructed);
		int length = visitState.length;
		int start = visitState.start;

		// Components are walked in declaration order from the first on every call, and ones
		// already visited are not visited again.
		Iterator iterator = ((ASN1Element) constructed).components.iterator();
		while (iterator.hasNext()) {
			ASN1Interface component = (ASN1Interface) iterator.next();
			VisitState componentState = getVisitState(component);

			if (componentState.state == "NOT_VISITED") {
				// With indefinite length, two octets are peeked and the stream is rewound. A
				// peeked 0x00 0x00 means the contents ended before this component.
				if (length == -1) {
					mark(10 * 1024);
					int byte1 = read();
					int byte2 = read();
					reset();

					// End of contents reached: the remaining components are decoded from an empty stream
					if (byte1 == 0x00 && byte2 == 0x00) {
						// The visit records its state in the new decoder's own table, so this
						// table's entry is set by hand. The empty stream makes an optional or
						// default component fall back to absent or default, while other types
						// fail.
						component.accept(new DerInputStream(new ByteArrayInputStream("".getBytes())));
						componentState.state = "FULLY_VISITED";
					}
					else
						component.accept(this);
				}
				else if (super.bytesRead - start < length) {
					component.accept(this);
				}
				else {
					component.accept(new DerInputStream(new ByteArrayInputStream("".getBytes())));
					componentState.state = "FULLY_VISITED";
				}
			}

			// count is compared before it is incremented, so index 0 returns the first component,
			// possibly only partly decoded.
			if (count++ == index)
				return component;

			// A component that is passed over is completed, so the stream sits at the start of the
			// next one.
			if (componentState.state != "FULLY_VISITED")
				component.decodeFully();
		}

		// An index beyond the declared components gives null.
		return null;
	}

	public final ASN1Interface nextComponent(ConstructedOf constructedOf, int index, boolean add) throws IOException, CoderException {

		VisitState visitState = getVisitState(constructedOf);

		// With indefinite length the next two octets are peeked. A 0x00 0x00 ends the contents,
		// marks the element FULLY_VISITED and reports the index as out of range.
		if (visitState.length == -1) {
			mark(10 * 1024);
			int byte1 = read();
			int byte2 = read();

			if (byte1 == 0x00 && byte2 == 0x00) {
				visitState.state = "FULLY_VISITED";
				throw new IndexOutOfBoundsException("ASN1ConstructedOf.getComponent(int) - Index "
						+ Utils.outOfRangeMessage(index, 0, constructedOf.getComponentCount() - 1));
			}

			reset();
			ASN1Interface component;
			try {
				component = constructedOf.newComponent();
			}
			catch (InstantiationException e) {
				throw new CoderException("ASN1ConstructedOf.getComponent(int, boolean)", e);
			}
			catch (IllegalAccessException e) {
				throw new CoderException("ASN1ConstructedOf.getComponent(int, boolean)", e);
			}
			component.accept(this);

			// With add set, the new component joins the element and is left for the caller to
			// finish. Without it, the component is decoded completely and its entry is dropped, so
			// the table does not keep an entry for every streamed component.
			if (add)
				constructedOf.addComponent(component);
			else {
				component.decodeFully();
				removeVisitState(component);
			}
			return component;
		}

		// With a definite length, a new component is read only while bytes of the contents remain.
		if (super.bytesRead - visitState.start < visitState.length) {
			ASN1Interface component;
			try {
				component = constructedOf.newComponent();
			}
			catch (InstantiationException e) {
				throw new CoderException("ASN1ConstructedOf.getComponent(int, boolean)", e);
			}
			catch (IllegalAccessException e) {
				throw new CoderException("ASN1ConstructedOf.getComponent(int, boolean)", e);
			}
			component.accept(this);

			if (add)
				constructedOf.addComponent(component);
			else {
				component.decodeFully();
				removeVisitState(component);
			}
			return component;
		}

		// The contents are used up, so the element is complete and the requested index does not
		// exist.
		visitState.state = "FULLY_VISITED";
		throw new IndexOutOfBoundsException("ASN1ConstructedOf.getComponent(int) - Index "
				+ Utils.outOfRangeMessage(index, 0, constructedOf.getComponentCount() - 1));
	}

	protected void readIndefiniteLengthDelimiter() throws IOException, CoderException {
		// DER decodeLength never returns -1, so this is reached only through a subclass length;
		// BerInputStream overrides it to consume the 0x00 0x00 marker.
		throw new CoderException("DERInputStream.readIndefiniteLengthDelimiter() - Not supported for DER.");
	}
}
