package au.gov.briravik.common.asn1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This ASN1Object is for the representation of ASN.1 sequenced objects.
 *
 */
public final class ASN1Sequence extends ASN1Object {

	/**
	 * Constructor for an ASN1Sequence
	 */
	public ASN1Sequence() {
		// 48 is 0x30: SEQUENCE tag 16 with the constructed bit 0x20 set.
		super(48);
	}

	/**
	 * Add a new part to this ASN1Sequence
	 * 
	 * @param object the component to add into this ASN1Sequence
	 */
	public void addComponent(ASN1Object object) {
		if(object == null) {
			throw new IllegalArgumentException("ASN1Sequence.addComponent(ASN1Object) - The supplied ASN1Object is null.");
		} else {
			// The order of addition is the order used when encoding and decoding. Decoding never
			// adds components; it fills in the ones already present.
			components.add(object);
		}
	}

	/**
	 * Returns the component of this ASN1Sequence at the index.
	 * 
	 * @param i the index of the component to get.
	 * @return get this ASN1Objects component at index.
	 */
	public ASN1Object getComponent(int i) {
		if(i < 0 || i >= components.size()) {
			throw new IndexOutOfBoundsException("ASN1Sequence.getComponent(int) - The index < 0 || index >= components.size().");
		} else {
			return ((ASN1Object)components.get(i));
		}
	}

	/**
	 * Returns an iterator of all the component's in this ASN1Sequence.
	 * 
	 * @return an iterator of all the component's in this ASN1Sequence.
	 */
	public Iterator iterator() {
		return components.iterator();
	}

	public void accept(AsnVisitor v) throws IOException, ASN1Exception {
			v.visitSequence(this);
	}

	/** The component of this ASN1Sequence */
	private List components = new ArrayList();
}
