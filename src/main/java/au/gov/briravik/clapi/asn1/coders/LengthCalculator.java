/*
 * Works out how many bytes an object will take when DER encoded, as the encoder needs this to
 * write an outer length before the content. Each typed visit hands its object to computeLength,
 * which gets the value size from a DerValueLengthVisitor and adds the sizes of the tag and of the
 * length field. The result is left in the public length field and read back, and reset, through
 * takeLength. Absent OPTIONAL members and DEFAULT members still holding their default value count
 * as zero bytes, since nothing is written for them.
 */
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
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.ASN1TaggedProvider;
import au.gov.briravik.clapi.asn1.ASN1Visitable;
import au.gov.briravik.clapi.asn1.AbstractString;
import au.gov.briravik.clapi.asn1.AbstractTime;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1Boolean;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.Enumerated;
import au.gov.briravik.clapi.asn1.ASN1ExtendedVisitor;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.asn1.Optional;

import java.io.IOException;

// Calculates the full length (tag, length and value) of the DER encoding of the visited object.
public class LengthCalculator implements ASN1ExtendedVisitor
{
	/**
	 * A single instance serves every computeLength call, so its stored length has to be consumed
	 * straight after each visit, before the next object is measured.
	 */
	private final DerValueLengthVisitor accumulator = new DerValueLengthVisitor();

	/**
	 * Holds only the total from the most recent visit; each computeLength overwrites it rather
	 * than adding to it.
	 */
	public int length = 0;

	/**
	 * DerEncoder calls this right after a visit, for example to size an EXPLICIT wrapper, and the
	 * reset to zero stops a stale total being reused.
	 */
	public final int takeLength()
	{
		int le = length;
		length = 0;
		return(le);
	}

	/**
	 * The total comes from the wrapped object's own visit; if there is no wrapped object, length
	 * keeps whatever value it already held.
	 */
	public final void visit(final ASN1TaggedProvider wrapper) throws IOException, CoderException
	{
		if(wrapper == null)
		{
			throw new IllegalArgumentException("DERGetLengthOfEncoding.visit(ASN1HasATaggedInterface) - The supplied object is null.");
		}
		
		ASN1Visitable h = wrapper.getHasATaggedInterface();
		if(h != null)
		{
			h.accept(this);
		}
	}

	public final void visit(Null n) throws IOException, CoderException
	{
		computeLength(n);
	}

	public final void visit(ASN1Boolean b) throws IOException, CoderException
	{
		computeLength(b);
	}

	public final void visit(ASN1ObjectIdentifier obj) throws IOException, CoderException
	{
		computeLength(obj);
	}

	public final void visit(ASN1BitString bs) throws IOException, CoderException
	{
		computeLength(bs);
	}

	public final void visit(Asn1Integer obj) throws IOException, CoderException
	{
		computeLength(obj);
	}

	public final void visit(Enumerated e) throws IOException, CoderException
	{
		computeLength(e);
	}

	public final void visit(AbstractString str) throws IOException, CoderException
	{
		computeLength(str);
	}

	public final void visit(AbstractTime time) throws IOException, CoderException
	{
		computeLength(time);
	}

	public final void visit(ASN1Element ac) throws IOException, CoderException
	{
		computeLength(ac);
	}
	
	public final void visit(ASN1Explicit e) throws IOException, CoderException
	{
		computeLength(e);
	}
	
	public final void visit(ASN1Implicit imp) throws IOException, CoderException
	{	
		computeLength(imp);
	}

	public final void visit(Optional o) throws IOException, CoderException
	{
		computeLength(o);
	}
	
	public final void visit(ASN1Default def) throws IOException, CoderException
	{
		computeLength(def);
	}

	public final void visit(Choice c) throws IOException, CoderException
	{
		computeLength(c);
	}

	public void visit(ASN1AnyDefinedBy anydef) throws IOException, CoderException
	{
		computeLength(anydef);
	}

	public final void visit(ASN1Any a) throws IOException, CoderException
	{
		computeLength(a);
	}

	/**
	 * For example, with a 1-byte tag, a 2-byte length field and a 200-byte value, length becomes 1
	 * + 2 + 200 = 203.
	 */
	void computeLength(ASN1Interface o) throws IOException, CoderException
	{
		if(o == null)
		{
			throw new IllegalArgumentException("DERGetLengthOfEncoding.getLengthOfEncoding(ASN1Interface) - The supplied object is null.");
		}

		// Only the object passed in is checked here; a wrapper around an absent OPTIONAL is
		// measured through its own visit path.
		if (o instanceof Optional && !((Optional) o).exists)
		{
			this.length = 0;
		}
		else if(o instanceof ASN1Default && ((ASN1Default)o).hasDefaultValue())
		{
			this.length = 0;
		}
		else
		{
			// Calculate the value of the member in the tag-length-value structure
			
			// The 'accumulator' object is reused for every object.
			o.accept(this.accumulator);
			int inner = this.accumulator.consumeLength();
			// A result of -1 means indefinite length, which DER does not allow, so encoding stops
			// here instead of producing a bad total.
			if(inner == -1)
			{
				throw new CoderException("DERGetLengthOfEncoding.getLengthOfEncoding(ASN1Interface) - DER does not support indefinite length encoding.");
			}
			
			// Now I know the tag I can find out how long the tag itself is.
			length = (encodedTagLength(o) + TagEncoder.getLengthOfLength(inner)) + inner;
		}
	}
	
	/**
	 * Wrappers that add no tag of their own, such as CHOICE, DEFAULT, OPTIONAL and ANY DEFINED BY,
	 * pass the question down to what they wrap, while any other tagged object is measured
	 * directly. A type that matches no branch raises a CoderException.
	 */
	final int encodedTagLength(ASN1Interface ob) throws CoderException
	{
		if(ob == null)
		{
			throw new IllegalArgumentException("DERGetLengthOfEncoding.getLengthOfEncodedTag(ASN1Interface) - The supplied object is null.");
		}
		
		// A CHOICE has no tag of its own in the encoding; only the chosen alternative's tag is
		// written.
		if(ob instanceof Choice)
		{
			// Get the tag for the object that this choice wraps
			return(TagEncoder.getTagLength(((Choice)ob).getChoice()));
		}
		else if(ob instanceof ASN1Default)
		{
			if(((ASN1Default)ob).hasDefaultValue())
			{
				// If we have a default then we don't have a tag!
				return(0);
			}
			else
			{
				// Find out what this is defaulting
				return(encodedTagLength(((ASN1Default)ob).getWrapped()));
			}
		}
		else if(ob instanceof Optional)
		{
			// An absent OPTIONAL writes nothing, so it contributes no tag bytes.
			if(!((Optional)ob).exists)
			{
				return(0);
			}
			else
			{
				return(encodedTagLength(((Optional)ob).getWrapped()));
			}
		}
		else if(ob instanceof ASN1AnyDefinedBy)
		{
			ASN1Interface anyDefinedBy = ((ASN1AnyDefinedBy)ob).getWrapped();
			if(anyDefinedBy == null)
			{
				throw new CoderException("DERGetLengthOfEncoding.getLengthOfEncodedTag(ASN1Object) - The anyDefinedBy in ASN1AnyDefinedBy is null, check the mappings.");
			}
			return encodedTagLength(anyDefinedBy);
		}
		else if(ob instanceof ASN1TaggedObject)
		{
			return(TagEncoder.getTagLength((ASN1TaggedObject)ob));
		}
		throw new CoderException("DERGetLengthOfEncoding.getLengthOfEncodedTag(ASN1Object) - Unsupported ASN1Object.");
	}
}
