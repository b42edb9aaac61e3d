package au.gov.briravik.common.asn1;

import java.io.IOException;

/**
 * Default visitor for the ASN.1 framework
 */
interface AsnVisitor {

	/**
	 * @param integer - the ASN.1 Integer to visit
	 */
	void visitInteger(ASN1Integer integer) throws IOException, ASN1Exception;

	/**
	 * @param octetString - the ASN.1 OctetString to visit
	 */
	void visitOctetString(ASN1OctetString octetString) throws IOException, ASN1Exception;

	/**
	 * @param string - the ASN.1 String to visit
	 */
	void visitString(ASN1String string) throws IOException, ASN1Exception;

	/**
	 * @param sequence - the ASN.1 Sequence to visit
	 */
	void visitSequence(ASN1Sequence sequence) throws IOException, ASN1Exception;
}
