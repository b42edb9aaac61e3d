package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.common.ByteArray;

import java.security.AlgorithmParameters;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * Defines the parameters of RC2 in CBC mode (RFC 2268).
 * The ASN.1 structure is defined as follows:
 * <PRE>
 * RC2-CBCParameter ::= SEQUENCE {
 *	rc2ParameterVersion INTEGER OPTIONAL,
 *	iv OCTET STRING (SIZE(8)) }
 * </PRE>
 */
public class Rc2Parameters extends ASN1Sequence 
{
	// Constructors

	public Rc2Parameters() 
	{
		// The version is OPTIONAL, so an encoding that holds only the iv still decodes.
		addComponent(new Optional(new Asn1Integer()), "rc2ParameterVersion");
		addComponent(new OctetString(), "iv");
	}

	/**
	 * The parameter version, which encodes the effective key bits through the
	 * table of RFC 2268, is taken from the JDK's encoding of the spec.
	 */
	public Rc2Parameters(RC2ParameterSpec spec) throws InvalidParameterSpecException 
	{
		// this() must run first so that the components exist for decode to fill.
		this();
		try
		{
			// Needs the SunJCE provider. Any failure, including a missing provider or a bad spec,
			// becomes InvalidParameterSpecException, and only its message is kept.
			AlgorithmParameters parameters = AlgorithmParameters.getInstance("RC2", "SunJCE");
			parameters.init(spec);
			decode(new ByteArray(parameters.getEncoded()));
		}
		catch (Exception e)
		{
			throw new InvalidParameterSpecException("Rc2Parameters(RC2ParameterSpec) - " + e.getMessage());
		}
	}
}
