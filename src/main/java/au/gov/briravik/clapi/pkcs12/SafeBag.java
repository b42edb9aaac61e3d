package au.gov.briravik.clapi.pkcs12;

import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.BmpString;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.Attribute;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.Pkcs12BagOid;
import au.gov.briravik.clapi.crypto.Pkcs8EncodedPrivateKey;
import au.gov.briravik.clapi.pkcs12.bags.CertBag;
import au.gov.briravik.clapi.pkcs12.bags.CrlBag;
import au.gov.briravik.clapi.pkcs12.bags.SecretBag;
import au.gov.briravik.clapi.pkcs12.bags.ShroudedKeyBag;
import au.gov.briravik.common.utils.Providers;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/******************************************************************************/
/**
 * A SafeBag is a PKCS#12 bag holding a key, a certificate, a CRL, a secret or
 * nested SafeContents.
 */
/******************************************************************************/
public class SafeBag extends ASN1Sequence {
    ////////////////////////////////////////////////////////////////////////////
    //                     ASN.1 DEFINITION FOR THE CLASS                     //
    ////////////////////////////////////////////////////////////////////////////
    /*

    SafeBag ::= SEQUENCE {
        bagId           BAG-TYPE.&id ({PKCS12BagSet})
        bagValue        [0] EXPLICIT BAG-TYPE.&Type({PKCS12BagSet}{@bagId}),
        bagAttributes   SET OF PKCS12Attribute OPTIONAL
    }

    ....where......

    PKCS12Attribute ::= SEQUENCE {
        attrId      ATTRIBUTE.&id ({PKCS12AttrSet}),
        attrValues  SET OF ATTRIBUTE.&Type ({PKCS12AttrSet}{@attrId})
    }

    */
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Specifies the mapping of Oids to the corresponding bag object type.
     */
    private static final ASN1AnyDefinedByMapping mapping =
        new ASN1AnyDefinedByMapping();

    /**
     * Class references for the mappings. They are package-private and have no other initialiser,
     * so each is still null when the static block below runs, and every ternary assigns its class.
     */
    static Class pkcs8KeyClass, shroudedKeyBagClass, certBagClass, crlBagClass, secretBagClass, safeContentsClass, friendlyNameClass, localKeyIdClass;

    static {
        //  The bags that are currently supported by the type.
        mapping.addMapping(Oids.keyBag,
                           (pkcs8KeyClass == null)
                               ? (pkcs8KeyClass = Pkcs8EncodedPrivateKey.class)
                               : pkcs8KeyClass);

        // Each bag OID maps to the class that ASN1AnyDefinedBy decodes bagValue into. An OID
        // without a mapping here has no class to decode into.
        mapping.addMapping(Oids.shroudedKeyBag,
                           (shroudedKeyBagClass == null)
                               ? (shroudedKeyBagClass = ShroudedKeyBag.class)
                               : shroudedKeyBagClass);

        mapping.addMapping(Oids.certBag,
                           (certBagClass == null)
                               ? (certBagClass = CertBag.class)
                               : certBagClass);

        mapping.addMapping(Oids.crlBag,
                           (crlBagClass == null)
                               ? (crlBagClass = CrlBag.class)
                               : crlBagClass);

        mapping.addMapping(Oids.secretBag,
                           (secretBagClass == null)
                               ? (secretBagClass = SecretBag.class)
                               : secretBagClass);

        // Nested SafeContents map to SafeContents, so bags can nest. decodeBag returns this nested
        // value undecoded for the caller to walk.
        mapping.addMapping(Oids.safeContentsBag,
                           (safeContentsClass == null)
                               ? (safeContentsClass = SafeContents.class)
                               : safeContentsClass);

        //  Add the attributes found in this construct.
        Attribute.addMapping(Oids.friendlyName,
                             (friendlyNameClass == null)
                                 ? (friendlyNameClass = BmpString.class)
                                 : friendlyNameClass);
        // These attribute mappings are registered on Attribute statically when SafeBag is
        // initialised. Decoding friendlyName as BMPString and localKeyID as OCTET STRING depends
        // on SafeBag having been loaded.
        Attribute.addMapping(Oids.localKeyID,
                             (localKeyIdClass == null)
                                 ? (localKeyIdClass = OctetString.class)
                                 : localKeyIdClass);
    }

    ////////////////////////////////////////////////////////////////////////////
    //                  NAME DEFINITIONS FOR THE CLASS ELEMENTS               //
    ////////////////////////////////////////////////////////////////////////////
    private static final String bagId = "bagId",
                                bagValue = "bagValue",
                                attributes = "attributes";

    ////////////////////////////////////////////////////////////////////////////
    //                            CLASS CONSTRUCTORS                          //
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Default constructor. Initialises the various elements of the class and
     * leaves them uninitialised so that they can be read from some external
     * source.
     **/
    /**************************************************************************/
    public SafeBag() {
        //  Populate "bagId"
        addComponent(new ASN1ObjectIdentifier(), bagId);

        //  Populate "bagValue"
        addComponent(new ASN1Explicit(
                new ASN1AnyDefinedBy(this, bagId, mapping)
            , 0), bagValue);

        //  Populate "attributes"
        addComponent(new Optional( new Attributes() ), attributes );

        //  Done!
        return;
    }

    /**************************************************************************/
    /**
     * Creates a SafeBag of the given type holding the given value and the
     * optional attributes.
     **/
    /**************************************************************************/
    public SafeBag(Pkcs12BagOid type, ASN1TaggedObject value, Attributes attrs) {
        //  Check inputs.
        if (type == null)
            throw new IllegalArgumentException("SafeBag(Pkcs12BagOid,ASN1IsATa"
                                               + "ggedInterface) - Pkcs12BagOid"
                                               + " is null.");
        // Value is required, but attrs may be null; a null attrs is encoded as an absent optional.
        if (value == null)
            throw new IllegalArgumentException("SafeBag(Pkcs12BagOid,ASN1IsATa"
                                               + "ggedInterface) - ASN1IsATagge"
                                               + "dInterface is null.");

        //  Populate "bagId"
        addComponent(new ASN1ObjectIdentifier(type), bagId);

        //  Populate "bagValue"
        addComponent(new ASN1Explicit(
                new ASN1AnyDefinedBy(this, bagId, mapping, value)
            , 0), bagValue);

        //  Populate "attributes"
        if (attrs == null)
            addComponent(new Optional( null, false ), attributes );
        else
            addComponent(new Optional( attrs ), attributes );

        //  Done!
        return;
    }

    ////////////////////////////////////////////////////////////////////////////
    //                             PUBLIC METHODS                             //
    ////////////////////////////////////////////////////////////////////////////
    /**************************************************************************/
    /**
     * Gets the type of the SafeBag.
     *
     * @return the id of the SafeBag.
     **/
    /**************************************************************************/
    public Oid getBagId() {
        // Returns the OID as decoded or given, including types decodeBag does not support.
        return ((ASN1ObjectIdentifier)getComponent(bagId)).oid;
    }

    /**************************************************************************/
    /**
     * Get the value for the SafeBag, being the ASN1 value stored in the 
     * tagged object.
     *
     * @return An ASN1 value the SafeBag is holding.
     **/
    /**************************************************************************/
    public ASN1Interface getBagValue() {
        // Unwraps the [0] EXPLICIT tag, so the caller gets the mapped bag object, for example a
        // CertBag when bagId is certBag.
        return getComponent(bagValue).getPrimitive();
    }

    /**************************************************************************/
    /**
     * Gets the attributes for the SafeBag. This may be a null pointer.
     *
     * @return The attributes for the SafeBag.
     **/
    /**************************************************************************/
    public Attributes getAttributes() {
        Optional attrs = (Optional)getComponent(attributes);
        // Null when the bag has no attributes.
        if(attrs.exists)
            return (Attributes)attrs.getPrimitive();

        return null;
    }

    /**************************************************************************/
    /**
     * Decodes the SafeBag contents into a real object based on type in bagId;
     *
     * @param password  the password to use to decrypt a shrouded private key.
     *
     * @throws Pkcs12Exception if error decoding the bag (unknown type, decrypt
     *          goes wrong etc).
     *
     * @return A decoded object.
     **/
    /**************************************************************************/
    public Object decodeBag(String password) throws Pkcs12Exception {
        //  Create a return variable.
        Object result = null;

        //  Work out what type of object to return.
        Oid type = getBagId();
        // The result type follows bagId: a certificate, CRL, PrivateKey, SecretBag certificates,
        // or, for safeContentsBag, the nested value undecoded. Every checked failure becomes a
        // Pkcs12Exception, and only IOException is reported as IO_ERROR.
        try {
            // The casts rely on the static mapping. A bagId and value pair that disagree throws an
            // uncaught ClassCastException.
            if (type.equals(Oids.certBag))
                result = ((CertBag)getBagValue()).getCertificate();
            else if (type.equals(Oids.crlBag))
                result = ((CrlBag)getBagValue()).getCrl();
            else if (type.equals(Oids.keyBag)) {
                // An unencrypted PKCS#8 key. The algorithm OID is mapped to a JCA name to pick the
                // key factory, so an OID without a mapping cannot produce a key.
                Pkcs8EncodedPrivateKey key = (Pkcs8EncodedPrivateKey)getBagValue();
                result = Providers.getKeyFactory(
                    Oids.getJCAMapping(key.getAlgorithmOid())).generatePrivate(
                        new PKCS8EncodedKeySpec( key.getEncodedKey().getBytes() ) );
            }
            else if (type.equals(Oids.secretBag)) {
                result = ((SecretBag)getBagValue()).getCertificates();
            }
            else if (type.equals(Oids.shroudedKeyBag)) {
                // The password is used only for this bag type, so callers decoding other types may
                // pass null.
                result = ((ShroudedKeyBag)getBagValue()).getPrivateKey(password);
            }
            //  Defer!
            else if (type.equals(Oids.safeContentsBag))
                result = getBagValue();
            else
                throw new Pkcs12Exception( "Unsupported Bag Type: "
                                           + type.toString() );
        }
        catch (CertificateException e) {
            throw new Pkcs12Exception( CsiLogCategory.INTERNAL_ERROR,
                                      "Unexpected CertificateException.", e);
        }
        catch (CRLException e) {
            throw new Pkcs12Exception( CsiLogCategory.INTERNAL_ERROR,
                                      "Unexpected CRLException.", e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new Pkcs12Exception( CsiLogCategory.INTERNAL_ERROR,
                                      "Unexpected NoSuchAlgorithmException.", e);
        }
        catch (InvalidKeySpecException e) {
            throw new Pkcs12Exception( CsiLogCategory.INTERNAL_ERROR,
                                      "Unexpected InvalidKeySpecException.", e);
        }
        catch (IOException e) {
            throw new Pkcs12Exception( CsiLogCategory.IO_ERROR,
                                      "Unexpected IOException.", e);
        }
        catch (CoderException e) {
            throw new Pkcs12Exception( CsiLogCategory.INTERNAL_ERROR,
                                      "Unexpected CoderException.", e);
        }

        // Done!
        return result;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the original as
     * cause, so callers need not declare it.
     */
    static Class classForName(String className) {
        try { return Class.forName(className); } catch (ClassNotFoundException e) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); }
    }
}
