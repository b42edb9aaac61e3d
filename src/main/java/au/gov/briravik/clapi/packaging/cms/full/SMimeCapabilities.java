package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.SequenceOf;

/**
 * SMIMECapabilities ASN1 Sequence object.
 *
 * Syntax:
 * SMIMECapabilities ::= SEQUENCE OF SMIMECapability
 */
public final class SMimeCapabilities extends SequenceOf {

	/**
	 * Element class handed to SequenceOf for decoding.
	 */
	private static Class smimeCapabilityClass 	= SMimeCapability.class;

	public SMimeCapabilities() {
		super(smimeCapabilityClass);
	}

	/**
	 * A SEQUENCE OF, so element order is part of the encoding, unlike the SET OF types here.
	 */
	public void addCapability(SMimeCapability cap) {
		addComponent(cap);
	}
}
