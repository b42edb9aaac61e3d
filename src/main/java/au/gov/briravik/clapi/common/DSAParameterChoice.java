package au.gov.briravik.clapi.common;

import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.crypto.DsaParameters;

/** 
 * Implements the
 * <code>DSAParameterChoice</code> ASN1 object:
 *
 <pre>
         DSAParameterChoice ::= CHOICE {
                 null  NULL
         
                 params  DSAParameters
         }
 </pre>
 *
 */
public class DSAParameterChoice extends Choice
{
	/**  
	 * Construct an empty DSAParameterChoice ASN1 object.
	 */
	public DSAParameterChoice()
	{
		// Alternatives are added in CHOICE order, NULL then DsaParameters. AlgorithmIdentifier
		// maps dsaWithSHA1 to this class.
		addChoice(new Null());
		addChoice(new DsaParameters());
	}
}
