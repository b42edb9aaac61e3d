/*
 * Models an ASN.1 sequence of an algorithm OID followed by an optional parameters value, and
 * converts between it and JCA AlgorithmParameters. A static table, filled once when the class
 * loads, pairs known algorithm OIDs with the ASN.1 class used for their parameters. Every
 * constructor hands that table, this sequence and the component name "algorithm" to the
 * ASN1AnyDefinedBy held in the optional "parameters" slot. The AlgorithmParameters constructor
 * goes from JCA to ASN.1 by choosing a parameter class from the JCA algorithm name's prefix.
 * getAlgorithmParameters goes back by feeding the encoded parameters to an AlgorithmParameters
 * found through the OID's JCA name.
 */
package au.gov.briravik.clapi.common;

import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1Object;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.crypto.DsaParameters;
import au.gov.briravik.clapi.crypto.IvParameters;
import au.gov.briravik.clapi.crypto.PbeParameters;
import au.gov.briravik.clapi.crypto.Rc2Parameters;
import au.gov.briravik.common.utils.Providers;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.StringTokenizer;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public class AlgorithmIdentifier extends ASN1Sequence{
    /**
     * Shared by all instances and filled only in the static block; this class offers no way to add
     * entries, so OIDs not listed there have no registered parameter class.
     */
    private static ASN1AnyDefinedByMapping mapping = null;
    /**
     * Class objects cached on first use: each stays null until an expression of the form
     * field==null?(field=load):field assigns it, after which later uses reuse the stored value;
     * package-private, so the package can read them.
     */
    static Class ivParametersClass;
    static Class rc2ParametersClass;
    static Class asn1NullClass;
    static Class dsaParameterChoiceClass;
    static Class pbeParameterChoiceClass;
    static Class dsaParametersClass;
    static Class rc2ParameterSpecClass;
    static Class ivParameterSpecClass;
    static Class dsaParameterSpecClass;
    static Class pbeParameterSpecClass;

    static {
        // Runs once at class load, while the cache fields above are still null, so each ternary
        // loads its class on first appearance and reuses it afterwards; e.g. tripleDesCBC loads
        // IvParameters and the three AES OIDs reuse it. The three RSA OIDs all map to Null and the
        // six PBE OIDs all map to PbeAlgorithmParameters.
        mapping = new ASN1AnyDefinedByMapping();
        mapping.addMapping(Oids.tripleDesCBC, ivParametersClass==null?(ivParametersClass=loadClass("au.gov.briravik.clapi.crypto.IvParameters")):ivParametersClass);
        mapping.addMapping(Oids.aes128CBC, ivParametersClass==null?(ivParametersClass=loadClass("au.gov.briravik.clapi.crypto.IvParameters")):ivParametersClass);
        mapping.addMapping(Oids.aes192CBC, ivParametersClass==null?(ivParametersClass=loadClass("au.gov.briravik.clapi.crypto.IvParameters")):ivParametersClass);
        mapping.addMapping(Oids.aes256CBC, ivParametersClass==null?(ivParametersClass=loadClass("au.gov.briravik.clapi.crypto.IvParameters")):ivParametersClass);
        mapping.addMapping(Oids.rc2CBC, rc2ParametersClass==null?(rc2ParametersClass=loadClass("au.gov.briravik.clapi.crypto.Rc2Parameters")):rc2ParametersClass);
        mapping.addMapping(Oids.rsaEncryption, asn1NullClass==null?(asn1NullClass=Null.class):asn1NullClass);
        mapping.addMapping(Oids.md5WithRSAEncryption, asn1NullClass==null?(asn1NullClass=Null.class):asn1NullClass);
        mapping.addMapping(Oids.sha1WithRSAEncryption, asn1NullClass==null?(asn1NullClass=Null.class):asn1NullClass);
        // The two DSA OIDs differ: dsaWithSHA1 maps to DSAParameterChoice, which may hold either
        // NULL or DSA parameters, while dsaANSI maps straight to DsaParameters.
        mapping.addMapping(Oids.dsaWithSHA1, dsaParameterChoiceClass==null?(dsaParameterChoiceClass=loadClass("au.gov.briravik.clapi.common.DSAParameterChoice")):dsaParameterChoiceClass);
        mapping.addMapping(Oids.pbeWithSHAAnd128BitRC4, pbeParameterChoiceClass==null?(pbeParameterChoiceClass=PbeAlgorithmParameters.class):pbeParameterChoiceClass);
        mapping.addMapping(Oids.pbeWithSHAAnd40BitRC4, pbeParameterChoiceClass==null?(pbeParameterChoiceClass=PbeAlgorithmParameters.class):pbeParameterChoiceClass);
        mapping.addMapping(Oids.pbeWithSHAAnd3_KeyTripleDES_CBC, pbeParameterChoiceClass==null?(pbeParameterChoiceClass=PbeAlgorithmParameters.class):pbeParameterChoiceClass);
        mapping.addMapping(Oids.pbeWithSHAAnd2_KeyTripleDESCCBC, pbeParameterChoiceClass==null?(pbeParameterChoiceClass=PbeAlgorithmParameters.class):pbeParameterChoiceClass);
        mapping.addMapping(Oids.pbeWithSHAAnd128BitRC2_CBC, pbeParameterChoiceClass==null?(pbeParameterChoiceClass=PbeAlgorithmParameters.class):pbeParameterChoiceClass);
        mapping.addMapping(Oids.pbewithSHAAnd40BitRC2_CBC, pbeParameterChoiceClass==null?(pbeParameterChoiceClass=PbeAlgorithmParameters.class):pbeParameterChoiceClass);
        mapping.addMapping(Oids.dsaANSI, dsaParametersClass==null?(dsaParametersClass=loadClass("au.gov.briravik.clapi.crypto.DsaParameters")):dsaParametersClass);
    }


	/* Construct an empty AlgorithmIdentifier class
	 */
    public AlgorithmIdentifier()
    {
        // Components go in sequence order, algorithm then parameters; the parameters component
        // refers to its sibling by the name "algorithm", so the two names must match.
        addComponent(new ASN1ObjectIdentifier(), "algorithm");
        addComponent(new Optional(new ASN1AnyDefinedBy(this, "algorithm", mapping)), "parameters");
    }

	/* Construct an AlgorithmIdentifier using the supplied Oid to set the
	 * algorithm field.
	 *
	 * @param algorithm the Oid of the algorithm
	 */
    public AlgorithmIdentifier(Oid algorithm)
    {
        addComponent(new ASN1ObjectIdentifier(algorithm), "algorithm");
        // Only the OID is set; the Optional gets the extra false argument, the same shape the
        // null-parameters branch of the next constructor builds.
        addComponent(new Optional(new ASN1AnyDefinedBy(this, "algorithm", mapping), false), "parameters");
    }

	/* Construct an AlgorithmIdentifier with the supplied parameters
	 *
	 * @param algorithm the Oid of the algorithm
	 * @param parameters the ASN1IsATaggedInterface parameters for the
	 * Oid
	 */
    public AlgorithmIdentifier(Oid algorithm, ASN1TaggedObject parameters) {
        addComponent(new ASN1ObjectIdentifier(algorithm), "algorithm");
        // A null parameters object gives the same structure as the OID-only constructor rather
        // than failing.
        if (parameters == null) {
            addComponent(new Optional(new ASN1AnyDefinedBy(this, "algorithm", mapping), false), "parameters");
        } else {
            addComponent(new Optional(new ASN1AnyDefinedBy(this, "algorithm", mapping, parameters)), "parameters");
        }
    }

	/* Construct an AlgorithmIdentifier with the supplied parameters
	 *
	 * @param algorithmOid the Oid of the algorithm
	 * @param algorithmParameters the appropriate AlgorithmParameters for
	 * this algorithm
	 * @throws InvalidParameterSpecException if no mapping to an
	 * appropriate ASN1 object can be found for the supplied
	 * AlgorithmParameters
	 */
    public AlgorithmIdentifier(Oid algorithmOid, AlgorithmParameters algorithmParameters) throws InvalidParameterSpecException {
        // The JCA algorithm name, not the OID, picks the ASN.1 parameter class by its leading
        // text: "DESede" and "DES" both reach the DES branch and become IvParameters, as does
        // "AES", and a name such as PBEWithMD5AndDES reaches the PBE branch. A null
        // algorithmParameters fails here.
        String algorithm = algorithmParameters.getAlgorithm();
        ASN1TaggedObject parameters;
        if (algorithm.startsWith("RC2")) {
            // getParameterSpec throws InvalidParameterSpecException when the parameters cannot be
            // given as the requested spec class, and that propagates to the caller; otherwise the
            // cast matches the class requested.
            parameters = new Rc2Parameters((RC2ParameterSpec)algorithmParameters.getParameterSpec(rc2ParameterSpecClass==null?(rc2ParameterSpecClass=loadClass("javax.crypto.spec.RC2ParameterSpec")):rc2ParameterSpecClass));
        } else if (algorithm.startsWith("DES")) {
            parameters = new IvParameters((IvParameterSpec)algorithmParameters.getParameterSpec(ivParameterSpecClass==null?(ivParameterSpecClass=loadClass("javax.crypto.spec.IvParameterSpec")):ivParameterSpecClass));
        } else if (algorithm.startsWith("AES")) {
            parameters = new IvParameters((IvParameterSpec)algorithmParameters.getParameterSpec(ivParameterSpecClass==null?(ivParameterSpecClass=loadClass("javax.crypto.spec.IvParameterSpec")):ivParameterSpecClass));
        } else if (algorithm.startsWith("DSA")) {
            parameters = new DsaParameters((DSAParameterSpec)algorithmParameters.getParameterSpec(dsaParameterSpecClass==null?(dsaParameterSpecClass=loadClass("java.security.spec.DSAParameterSpec")):dsaParameterSpecClass));
        } else if (algorithm.startsWith("PBE")) {
            parameters = new PbeParameters((PBEParameterSpec)algorithmParameters.getParameterSpec(pbeParameterSpecClass==null?(pbeParameterSpecClass=loadClass("javax.crypto.spec.PBEParameterSpec")):pbeParameterSpecClass));
        } else {
            // Any other name, e.g. "EC", is rejected; algorithmOid plays no part in this choice.
            throw new InvalidParameterSpecException("AlgorithmIdentifier(ASN1ObjectIdentifier, AlgorithmParameters) - No mapping exists for the supplied AlgorithmParameters.");
        }
        // The OID is taken as supplied and not checked against the JCA name, so a mismatched pair
        // is stored as given.
        addComponent(new ASN1ObjectIdentifier(algorithmOid), "algorithm");
        addComponent(new Optional(new ASN1AnyDefinedBy(this, "algorithm", mapping, parameters)), "parameters");
    }

	/* Get the name of the algorithm
	 *
	 * @return the name of the JCA algorithm
	 */
    public String getAlgorithmName()
    {
        // Returns the JCA mapping string unchanged, whereas getAlgorithmParameters keeps only its
        // text before the first "/".
        return Oids.getJCAMapping(getAlgorithmOID());
    }

	/* Get the Object Identifier (OID) of the algorithm this
	 * AlgorithmIdentifier object represents.
	 *
	 * @return the Object Identifier for this algorithm
	 */
    public Oid getAlgorithmOID()
    {
        // Reads the oid field straight from the algorithm component; getAlgorithmName and
        // getAlgorithmParameters both go through here.
        return ((ASN1ObjectIdentifier)getComponent("algorithm")).oid;
    }

	/* Get the AlgorithmParameters object that corresponds to the
	 * parameters field in this AlgorithmIdentifier object.
	 *
	 * @return the AlgorithmParameters object
	 */
    public AlgorithmParameters getAlgorithmParameters()
        throws NoSuchAlgorithmException, CoderException, IOException
    {
        // Null comes back in two cases: the parameters are absent, or they hold an ASN.1 NULL, as
        // the static table gives the RSA OIDs.
        Optional optional = (Optional)getComponent("parameters");
        if (optional.exists) {
            ASN1Object o = (ASN1Object)optional.getPrimitive();
            if (!(o instanceof Null)) {
                // Keeps only the text before the first "/", so a mapping such as
                // "DESede/CBC/PKCS5Padding" yields "DESede" as the AlgorithmParameters name.
                String algorithm = new StringTokenizer(Oids.getJCAMapping(getAlgorithmOID()), "/").nextToken();
                if (algorithm == null) {
                    algorithm = Oids.getJCAMapping(getAlgorithmOID());
                }
                // The object Providers returns for that name is initialized from the encoded bytes
                // of the stored parameter value; init(byte[]) decodes them in the primary encoding
                // and throws IOException if they do not parse.
                AlgorithmParameters algorithmParameters = Providers.getAlgorithmParameters(algorithm);
                algorithmParameters.init(o.encode().getBytes());
                return algorithmParameters;
            }
        }
        return null;
    }


    /**
     * Resolves a class by name for the cache fields; a missing class becomes a
     * NoClassDefFoundError with the ClassNotFoundException as its cause, and any throwable is
     * passed on through rethrow, so callers need no throws clause.
     */
    static Class loadClass(String args) {
        try {
            try {
                return Class.forName(args);
            } catch(ClassNotFoundException e) {
                throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
            }
        } catch(Throwable localThrowable) {
            throw rethrow(localThrowable);
        }
    }

    /**
     * Throws its argument unchanged and never returns; the unchecked cast to T lets a checked
     * Throwable leave undeclared, and the RuntimeException return type lets call sites write throw
     * rethrow(t), so flow analysis treats them as a throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
       }
}
