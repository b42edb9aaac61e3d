package au.gov.briravik.clapi.asn1.coders;

import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.ASN1Any;
import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.clapi.asn1.ASN1Default;
import au.gov.briravik.clapi.asn1.ASN1Element;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1OutputStream;
import au.gov.briravik.clapi.asn1.ASN1Primitive;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.ASN1TaggedProvider;
import au.gov.briravik.clapi.asn1.AbstractString;
import au.gov.briravik.clapi.asn1.AbstractTime;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.Asn1Tag;
import au.gov.briravik.clapi.asn1.ASN1Boolean;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.Enumerated;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.SetOf;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * A utils for converting BSL objects into their ASN.1 DER encodings.
 */
public class DerEncoder extends ASN1OutputStream
{
	private final LengthCalculator lengthCalculator = new LengthCalculator();
	private final DerValueLengthVisitor lengthAccumulator = new DerValueLengthVisitor();

	/**
	 * Shared by every DerEncoder instance, so it is only touched while synchronized on it. Five
	 * 7-bit groups hold any int arc.
	 */
	private static final byte[] encodeBuffer = new byte[5];
	
	/**
	 * Keyed by object identity. An object marked FULLY_VISITED here writes nothing when visited
	 * again until clearVisitState removes it.
	 */
	private final NodeVisitTable visitTable = new NodeVisitTable();

	/**
	 * Encoding progress of a single object.
	 */
	static final class VisitState
	{
		static final String NOT_VISITED = "NOT_VISITED";
		static final String PARTIALLY_VISITED = "PARTIALLY_VISITED";
		static final String FULLY_VISITED = "FULLY_VISITED";

		public String state = NOT_VISITED;
		/**
		 * Value length written in the header. Checked against -1 before an indefinite-length
		 * delimiter is written.
		 */
		public int length = 0;
		public int count = 0;
	}

	public DerEncoder(OutputStream out)
	{
		super(out);
	}

	/**
	 * Creates and stores a NOT_VISITED state on first lookup, so the result is never null.
	 */
	final VisitState getVisitState(ASN1Interface node)
	{
		VisitState existingVisit = (VisitState)visitTable.get(node);
		if(existingVisit == null)
		{
			existingVisit = new VisitState();
			visitTable.put(node, existingVisit);
		}
		return existingVisit;
	}

	/**
	 * Copies the fields into the node's own state object rather than sharing the given instance.
	 */
	final void setVisitState(ASN1Interface node, VisitState visit)
	{
		VisitState existingVisit = getVisitState(node);
		existingVisit.state = visit.state;
		existingVisit.length = visit.length;
		existingVisit.count = visit.count;
	}
	
	/**
	 * Removes the stored visit state of the given object, use this in cases where we have data that changes between encodings of the same object.
	 */
	public final void clearVisitState(ASN1Interface node)
	{
		if(node != null)
		{
			visitTable.remove(node);
		}
	}

	/**
	 * Entry point for encoding tagged objects, has protection against separate parts of the model
	 * pointing to the same instance of the tagged object from causing encoding errors.
	 * 
	 */
	public final void visit(final ASN1TaggedProvider taggedProvider) throws IOException, CoderException
	{
		// A provider reached a second time through another path is not written twice.
		if(getVisitState(taggedProvider).state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		ASN1Interface wrapped = taggedProvider.getHasATaggedInterface();
		if(wrapped != null)
		{
			wrapped.accept(this);
			VisitState v = getVisitState(wrapped);
			// The provider takes the wrapped object's state, so a partial wrapped encoding leaves
			// the provider partial too.
			setVisitState(taggedProvider, v);
		}
	}
	
	/**
	 * Encodes BSL ASN1Null objects.
	 * 
	 */
	public final void visit(Null n) throws IOException, CoderException
	{
		VisitState visit = getVisitState(n);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		writeTag(n);
		writeLength(0);
		
		visit.state = VisitState.FULLY_VISITED;
	}

	/**
	 * Encodes BSL ASN1Boolean objects.
	 * 
	 */
	public final void visit(ASN1Boolean b) throws IOException, CoderException
	{
		VisitState visit = getVisitState(b);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		if(b.value)
		{
			//true
			writeTagAndArray(b, b.TRUE_BYTES);
		}
		else
		{
			//false
			writeTagAndArray(b, b.FALSE_BYTES);
		}
		
		visit.state = VisitState.FULLY_VISITED;
	}

	/**
	 * Encodes BSL ASN1ObjectIdentifier objects.
	 * 
	 */
	public final void visit(ASN1ObjectIdentifier oid) throws IOException, CoderException
	{
		VisitState visit = getVisitState(oid);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		int[] i = oid.toIntArray();
		if(i == null)
		{
			throw new CoderException("DEROutputStream.encodeOID(ASN1ObjectIdentifier) - The oid array is null.");
		}
		// Sanity check of the first two arcs
		if(i.length < 2 || i[0] < 0 || i[0] > 2 || i[0] != 2 && (i[1] < 0 || i[1] > 39) || i[0] == 2 && (i[1] < 0 || i[1] > 47))
		{
			throw new CoderException("DEROutputStream.encodeOID(ASN1ObjectIdentifier) - Badly encoded Oid - \"" + oid.oid + "\"");
		}

		// Example: 1.2.840 starts with 1*40+2 = 42.
		ByteArray enc = new ByteArray((byte)(i[0] * 40 + i[1]));
		for(int j = 2; j < i.length; j++)
		{
			int tmp = i[j];
			if(tmp == 0)
			{
				enc.append((byte)0);
			}
			else
			{
				// Base-128 bytes are filled from index 4 backwards. Only the last byte lacks the
				// high bit, e.g. 840 becomes 0x86 0x48.
				int bufIndex = 4;
				byte bufByte = (byte)(tmp & 0x7F);
				synchronized (DerEncoder.encodeBuffer)
				{
					while (tmp != 0 && bufIndex >= 0)
					{
						// Index 4 is the final group and keeps bit 7 clear. Every earlier group
						// sets it as a continuation flag.
						encodeBuffer[bufIndex] = (byte)(bufByte | (bufIndex != 4 ? 0x80 : 0));
						tmp >>= 7;
						bufByte = (byte)(tmp & 0x7F);
						bufIndex--;
					}
					enc.append(encodeBuffer, bufIndex + 1, 4 - bufIndex);
				}
			}
		}
		writeTagAndArray(oid, enc);
		visit.state = VisitState.FULLY_VISITED;
	}

	/**
	 * Encodes BSL ASN1BitString objects.
	 * 
	 */
	public final void visit(ASN1BitString bs) throws IOException, CoderException
	{
		VisitState visit = getVisitState(bs);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		writeTag(bs);
		bs.accept(lengthAccumulator);
		int length = lengthAccumulator.consumeLength();
		writeLength(length);
		// A zero value length writes no unused-bits byte and no data. Otherwise that byte is
		// counted in the length.
		if(length > 0)
		{
			write((byte)bs.insignificantBits);
			ByteArray bytes = bs.bytes;
			write(bytes.getBytes(), 0, bytes.length());
		}
		
		visit.state = VisitState.FULLY_VISITED;
	}

	/**
	 * Encodes BSL ASN1Integer objects.
	 * 
	 */
	public final void visit(Asn1Integer integer) throws IOException, CoderException
	{
		VisitState visit = getVisitState(integer);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}

		writeTagAndArray(integer, integer.getValueEncoding());
		visit.state = VisitState.FULLY_VISITED;
	}

	/**
	 * Encodes BSL ASN1Enumerated objects.
	 * 
	 */
	public final void visit(Enumerated e) throws IOException, CoderException
	{
		VisitState visit = getVisitState(e);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		int value = e.value;
		ByteArray data;
		// Zero still needs one content byte. An empty value would be an invalid INTEGER-style
		// encoding.
		if(value == 0)
		{
			data = new ByteArray((byte)0);
		}
		else
		{
			data = new ByteArray();
			byte b;
			// Emits the least-significant byte first. It stops once the remaining bits are only
			// sign extension of the last byte, giving the shortest two's-complement form.
			do
			{
				b = (byte)(value & 0xff);
				data.append(b);
				value >>= 8;
			}
			while(!((value == 0 && b >= 0) || (value == -1 && b < 0)));
			data.reverse();
		}
		writeTagAndArray(e, data);
		
		visit.state = VisitState.FULLY_VISITED;
	}

	/**
	 * Encodes BSL ASN1AbstractString objects.
	 * 
	 */
	public final void visit(AbstractString s) throws IOException, CoderException
	{
		VisitState visit = getVisitState(s);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		// An implicitly wrapped string has its tag written by the wrapper, so only length and
		// value are written here.
		if(!s.getImplicitlyWrapped())
		{
			this.writeTag(s.getEncoding());
		}
		ByteArray data = s.getValueEncoding();
		writeLength(data.length());
		writeArray(data);
		
		visit.state = VisitState.FULLY_VISITED;
	}

	/**
	 * Encodes BSL ASN1Time based objects.
	 * 
	 */
	public final void visit(AbstractTime time) throws IOException, CoderException
	{
		VisitState visit = getVisitState(time);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		writeTagAndArray(time, time.getValueEncoding());
		visit.state = VisitState.FULLY_VISITED;
	}
	
	public void visit(ASN1Element ac) throws IOException, CoderException
	{
		VisitState visit = getVisitState(ac);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		// A stop-encoding point would need the indefinite-length resume path, which DER rejects.
		if(ac.stopEncodingAt)
		{
			throw new CoderException("DEROutputStream.visit(ASN1Constructed) - DER does not support stopEncodingAt() !");
		}
		if(ac instanceof OctetString)
		{
			visitStringConstructed((OctetString)ac);
		}
		else if(ac instanceof SetOf)
		{
			visitSet((SetOf)ac);
		}
		else
		{
			// The header is written once. A resumed PARTIALLY_VISITED element skips straight to
			// its children.
			if(visit.state == VisitState.NOT_VISITED)
			{
				writeTag(ac);
				ac.accept(lengthAccumulator);
				int length = lengthAccumulator.consumeLength();
				writeLength(length);
				visit.length = length;
			}
			
			// Children already FULLY_VISITED return immediately. The loop stops at the first child
			// left unfinished and keeps this element partial.
			for(Iterator iter = ac.iterator(); iter.hasNext();)
			{
				ASN1Interface child = (ASN1Interface)iter.next();
				child.accept(this);
				VisitState childState = getVisitState(child);
				if(childState.state != VisitState.FULLY_VISITED)
				{
					visit.state = VisitState.PARTIALLY_VISITED;
					return;
				}
			}
			
			visit.state = VisitState.FULLY_VISITED;
		}
	}
	
	public void visit(ASN1Explicit exp) throws IOException, CoderException
	{
		VisitState visit = getVisitState(exp);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		ASN1TaggedObject wrapped = exp.getWrapped();
		// The explicit header's length is the wrapped object's whole TLV, so it is measured before
		// anything is written.
		wrapped.accept(lengthCalculator);
		int length = lengthCalculator.takeLength();
		writeTag(exp);
		writeLength(length);
		wrapped.accept(this);
		setVisitState(exp, getVisitState(wrapped));
	}
	
	/**
	 * Logic for encoding IMPLICITLY tagged objects.
	 * 
	 */
	public final void visit(ASN1Implicit imp) throws IOException, CoderException
	{
		VisitState visit = getVisitState(imp);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		ASN1TaggedObject wrapped = imp.getWrapped();
		// The implicit tag replaces the wrapped tag. writeTag skips the wrapped object because it
		// reports itself as implicitly wrapped.
		if(visit.state == VisitState.NOT_VISITED)
		{
			writeTag(imp);
		}
		wrapped.accept(this);
		
		setVisitState(imp, getVisitState(wrapped));
	}

	/**
	 * Logic for encoding OPTIONAL tagged objects, an absent object is treated
	 * as fully encoded without writing anything.
	 * 
	 */
	public final void visit(Optional o) throws IOException, CoderException
	{
		VisitState visit = getVisitState(o);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		if(o.exists)
		{
			ASN1Interface wrapped = o.getWrapped();
			wrapped.accept(this);
			setVisitState(o, getVisitState(wrapped));
		}
		else
		{
			// An absent OPTIONAL writes nothing and still counts as complete, so its parent can
			// finish.
			visit.state = VisitState.FULLY_VISITED;
		}
	}

	/**
	 * Called by ASN1Default when they are encoded, this checks to see if the
	 * default value aligns with the held value and if so will treat the object
	 * as though it is not present.
	 * 
	 */
	public final void visit(ASN1Default def) throws IOException, CoderException
	{
		VisitState visit = getVisitState(def);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		if(!def.hasDefaultValue())
		{
			ASN1Interface wrapped = def.getWrapped();
			wrapped.accept(this);
			setVisitState(def, getVisitState(wrapped));
		}
		else
		{
			// A value equal to its default is left out of DER, the same way as an absent OPTIONAL.
			visit.state = VisitState.FULLY_VISITED;
		}
	}

	/**
	 * Logic for encoding CHOICE type objects, the chosen object is encoded.
	 */
	public final void visit(Choice choice) throws IOException, CoderException
	{
		VisitState visit = getVisitState(choice);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		ASN1TaggedObject o = choice.getChoice();
		if(o == null)
		{
			// ASN.1 does not allow null (placeholder) choices, we need to explicitly choose something
			throw new CoderException("DEROutputStream.encodeChoice(ASN1Choice) - The Choice is null, you need to explicitly choose which choice you would like to encode.");
		}

		o.accept(this);
		setVisitState(choice, getVisitState(o));
	}

	public final void visit(ASN1AnyDefinedBy tco) throws IOException, CoderException
	{
		VisitState visit = getVisitState(tco);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		ASN1Interface aDb = tco.getWrapped();
		if(aDb == null)
		{
			throw new CoderException("DEROutputStream.encodeAnyDefinedby(ASN1AnyDefinedBy) - The AnyDefinedBy is null, check that the AnyDefinedBy mappings are correct / complete.");
		}
		aDb.accept(this);
		
		setVisitState(tco, getVisitState(aDb));
	}

	/**
	 * Allows a raw existing encoding to be directly written into the output stream.
	 * DO NOT USE UNLESS YOU FULLY UNDERSTAND THIS AND NEED THIS VERY SPECIFIC BEHAVIOR!
	 * 
	 */
	public final void visit(ASN1Any a) throws IOException, CoderException
	{
		VisitState visit = getVisitState(a);
		if(visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}

		// The tag, the stated length and the raw value are written as given. Nothing checks that
		// the length matches a.value.
		writeIdentifier(a.getTag());
		// Length of the raw value
		writeLength(a.getLengthOfValueEncoding());
		writeArray(a.value);
		
		visit.state = VisitState.FULLY_VISITED;
	}

	/**
	 * Writes the tag of the supplied object followed by the length and the given bytes.
	 * 
	 * @param o The object whose TAG is written.
	 * @param bytes The buffer holding the value.
	 * @param offset The start of the value in the buffer.
	 * @param length The number of value bytes.
	 */
	private void writeTagAndBytes(ASN1TaggedObject o, byte[] bytes, int offset, int length) throws IOException
	{
		writeTag(o);

		this.writeLength(length);
		write(bytes, offset, length);
	}
	
	private void writeTagAndArray(ASN1TaggedObject o, ByteArray value) throws IOException
	{
		this.writeTagAndBytes(o, value.getBytes(), 0, value.length());
	}
	
	final void writeTag(ASN1TaggedObject o) throws IOException
	{
		// Unwrapped(DirectImplicitly wrapped) objects are left out of the TAG sections here, as they were
		// already written by their wrapper
		if(!o.getImplicitlyWrapped())
		{
			writeIdentifier(o.getTag());
		}
	}
	
	/**
	 * Writes an already encoded tag.
	 */
	final void writeTag(ByteArray identifier) throws IOException
	{
		writeArray(identifier);
	}
	
	private void writeIdentifier(Asn1Tag tag) throws IOException
	{
		int tagClass = tag.tagClass;
		int tagConstructed = tag.form;
		int tagNumber = tag.tagNumber;
		
		// Tag numbers 0..30 fit in the identifier byte's low five bits. 31 and above use 0x1F plus
		// base-128 bytes, e.g. 200 becomes 0x1F-form followed by 0x81 0x48.
		if(tagNumber < 31)
		{
			write(tagClass | tagConstructed | tagNumber);
		}
		else
		{
			ByteArray enc = new ByteArray();
			{
				// Tag number in base-128, high bit set on all but the last byte
				byte b = (byte)(tagNumber & 0x7f);

				while(tagNumber != 0)
				{
					enc.prepend((byte)(b | (enc.length() == 0 ? 0 : 0x80)));
					// Unsigned shift, so the loop ends even if the top bit is set.
					tagNumber >>>= 7;
					b = (byte)(tagNumber & 0x7f);
				}
			}
			write(tagClass | tagConstructed | 0x1f);
			write(enc.getBytes());
		}
	}
	
	/*
	 * Writes a definite length, in short form up to 127 and in long form otherwise.
	 */
	int writeLength(int length) throws IOException
	{
		if(length == -1) // An explicit length should always be known before encoding
			throw new IllegalArgumentException("DEROutputStream.encodeLength(int) - DER does not support Indefinite Length Encoding.");

		// Example of long form: 300 (0x012C) is written as 0x82 0x01 0x2C, the count byte 0x82
		// announcing two length octets.
		if(length <= 127)
		{
			// Short form of <= 127 octets
			write(length & 0x7f);
		}
		else
		{
			// Five bytes hold the count byte plus up to four octets of an int.
			byte[] lenBytes = new byte[5];
			int lenBytesIndex = 0;
			while(length > 0)
			{
				lenBytes[4 - lenBytesIndex] = (byte)(length & 0xff);
				length >>>= 8;
				lenBytesIndex++;
			}
			// Prepend the 'number of octets' byte with the high bit set
			lenBytes[4 - lenBytesIndex] = (byte)(lenBytesIndex | 0x80);
			
			write(lenBytes, 4 - lenBytesIndex, lenBytesIndex + 1);
		}
		return(length);
	}

	final void writeArray(ByteArray s) throws IOException
	{
		write(s.getBytes(), 0, s.length());
	}

	public final void write(int b) throws IOException
	{
		// close() nulls the stream, so any write after close throws here instead of failing
		// silently.
		if(super.out != null)
		{
			super.out.write(b);
		}
		else
		{
			throw new IOException("DEROutputStream.write(int) - The underlying OutputStream is null, it may have been closed.");
		}
	}
	
	/**
	 * Flushes before closing. A second close is a no-op because out is already null.
	 */
	public final void close() throws IOException
	{
		if(super.out != null)
		{
			flush();
			super.out.close();
			super.out = null;
		}
	}

	public final void flush() throws IOException
	{
		if(super.out != null)
		{
			super.out.flush();
		}
		else
		{
			throw new IOException("DEROutputStream.flush() - The underlying OutputStream is null, it may have been closed.");
		}
	}

	/**
	 * Encodes the components of the given element that are not yet fully visited,
	 * resuming those that are partially visited.
	 * 
	 * @param ac
	 *            the element to encode
	 *            
	 * @throws IOException
	 * @throws CoderException
	 */
	public final void writeObject(ASN1Element ac) throws IOException, CoderException
	{
		VisitState visit = getVisitState(ac);
		// A closed encoder or an already finished element returns without writing.
		if(super.out == null || visit.state == VisitState.FULLY_VISITED)
		{
			return;
		}
		
		for(int i = 0; i < ac.countComponents(); i++)
		{
			ASN1Interface component = ac.getComponent(i);
			VisitState componentState = getVisitState(component);
			if(componentState.state != VisitState.FULLY_VISITED)
			{
				if(component instanceof ASN1Element)
				{
					ASN1Element e = (ASN1Element)component;
					componentState = getVisitState(e);
					// A NOT_VISITED child is encoded from its header. A partial one is continued
					// through resume().
					if(componentState.state == VisitState.NOT_VISITED)
					{
						e.accept(this);
					}
					else
					{
						e.resume();
					}
					componentState = getVisitState(e);
					// A child that is still partial blocks every later component, keeping the
					// output in order.
					if(componentState.state == VisitState.PARTIALLY_VISITED)
					{
						return;
					}
				}
				else
				{
					component.accept(this);
				}
			}
		}
		if(visit.state == VisitState.PARTIALLY_VISITED)
		{
			if(visit.length == -1)
			{
				writeIndefiniteLengthDelimiter();
			}
			
			visit.state = VisitState.FULLY_VISITED;
		}
	}

	/**
	 * Each stream class should implement it's own Indefinite Length Delimiter.
	 *  
	 * @throws IOException
	 * @throws CoderException
	 */
	protected void writeIndefiniteLengthDelimiter() throws IOException, CoderException
	{
		throw new CoderException("DEROutputStream.writeIndefiniteLengthDelimiter() - Not supported for DER.");
	}

	/**
	 * Encodes OCTET STRINGs, the children of a constructed one are concatenated
	 * into a single value.
	 * Called from within an ASN1Element visit call.
	 * 
	 */
	private void visitStringConstructed(OctetString octetString) throws IOException, CoderException
	{
		/*
		 * The encodings of all of the children are concatenated together to form the value.
		 */
		if(octetString.isConstructedForm())
		{
			if(octetString.countComponents() != 0)
			{
				ByteArray aggregateBuffer = new ByteArray();
				ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
				// A separate encoder with its own visit table encodes the children into memory, so
				// this encoder's states are not touched.
				DerEncoder tmpDer = new DerEncoder(tmpOut);

				for(Iterator e = octetString.iterator(); e.hasNext();)
				{
					OctetString s = (OctetString)e.next();
					// The buffer is reset per child, so each appended array is exactly one child's
					// full TLV.
					tmpOut.reset();
					s.accept(tmpDer);
					tmpDer.flush();
					aggregateBuffer.append(tmpOut.toByteArray());
				}

				writeTagAndArray(octetString, aggregateBuffer);
			}
			else
			{
				// An empty string is written as an empty (0 length) OCTET STRING
				write(4);
				write(0);
			}
		}
		else
		{
			writeTagAndArray(octetString, octetString.getValue());
		}
		getVisitState(octetString).state = VisitState.FULLY_VISITED;
	}

	
	//Assumed to NOT already be visited.
	private void visitSet(SetOf child) throws IOException, CoderException
	{
		// The elements are encoded into memory first. The SET header's length is their total size,
		// and DER orders elements by their encodings.
		ByteArrayOutputStream encoderStorage = new ByteArrayOutputStream();
		DerEncoder encoder = new DerEncoder(encoderStorage);
		
		// Fill the ByteArray array with the encodings of all of the elements in the Set
		ByteArray[] toSort = new ByteArray[child.countComponents()];
		int len = 0;
		int pos = 0;
		for(Iterator iter = child.iterator(); iter.hasNext();)
		{
			ASN1Interface c = (ASN1Interface)iter.next();
			
			encoderStorage.reset();
			c.accept(encoder);
			encoder.flush();
			ByteArray bS = new ByteArray(encoderStorage.toByteArray());

			len += bS.length();
			toSort[pos++] = bS;
		}
		
		ArrayUtils.sort(toSort, 0, toSort.length - 1);
		
		writeTag(child);
		// len sums the full TLV of each element, which is the SET's value length.
		writeLength(len);
		
		for(int j = toSort.length - 1; j >= 0; j--)
		{
			ByteArray bS = toSort[j];
			write(bS.getBytes(), 0, bS.length());
		}
		
		VisitState visit = getVisitState(child);
		visit.state = VisitState.FULLY_VISITED;
		if(visit.length == -1)
		{
			writeIndefiniteLengthDelimiter();
		}
	}
}
