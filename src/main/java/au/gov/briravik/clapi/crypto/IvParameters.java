package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.common.ByteArray;

import javax.crypto.spec.IvParameterSpec;

/**
 * The ASN.1 structure:
 * <PRE>
 * IvParameters ::= OCTET STRING
 * </PRE>
 */
public class IvParameters extends OctetString
{
	public IvParameters() 
	{
		super();
	}

	/**
	 * The octet string value is the IV bytes taken from the spec; a null spec throws.
	 */
	public IvParameters(IvParameterSpec spec) 
	{
		setValue(new ByteArray(spec.getIV()));
	}
}
