package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Attribute;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;
import au.gov.briravik.common.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;

import javax.crypto.SecretKey;

/**
 * CMS EncryptedData content held as an ASN.1 sequence; the component names added below are the
 * keys the getters look up.
 */
public final class EncryptedDataInternal extends ASN1Sequence implements Content
{
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //EncryptedData ::= SEQUENCE {
    //   version                     Version,  -- always set to 0 or 2
    //   encryptedContentInfo        EncryptedContentInfo,
    //   unprotectedAttributes [0]   IMPLICIT Attributes OPTIONAL}
    //----------------------------------------------------------------   

    /** Cached copy of data item*/
    private EncryptedContentInfo cachedContentInfo = null;


    /**
     * Empty form for decoding. The attribute mappings are registered through static calls on
     * Attribute, not on this instance, each time this constructor runs.
     */
    public EncryptedDataInternal()
    {
        // add our types' specialised mappings.
        
        Attribute.addMapping(Oids.contentType, ASN1ObjectIdentifier.class);
        Attribute.addMapping(Oids.smimeCapabilities, SMimeCapabilities.class);
        
        addComponent(new Asn1Integer(),             "version");
        addComponent(new EncryptedContentInfo(),    "encryptedContentInfo");
        addComponent(new Optional(new ASN1Implicit(new Attributes(),0)),        "unprotectedAttributes");
            
       
    }


    /** constructor used to send an encrypted outbound message with caller supplied parameters.
    @param parameters The encrypting parameters.
    @throws IOException Thrown if an IO exception occurs.*/
    public EncryptedDataInternal(EncryptingParameters parameters) throws IOException
    {
        // This path registers no attribute mappings, unlike the no-argument constructor.
        super();

        if (parameters ==null)
        {
            throw new IllegalArgumentException("EncryptedDatainternal(EncryptingParameters) : EncryptingParameters is null.");
        }


        // version number will vary - depends if attributes will be required.
        addComponent(new Asn1Integer((parameters.hasAttributes()) ? 2L : 0L), "version");

        // Components are added in definition order: version, encryptedContentInfo,
        // unprotectedAttributes. Version is 2 with attributes, 0 without.
        addComponent(new EncryptedContentInfo(parameters.getContentType(), parameters.getSecretKeyMaterial()), "encryptedContentInfo");        

        if (parameters.hasAttributes())
        {
            addComponent(new Optional(new ASN1Implicit(parameters.getUnprotectedAttrs(), 0)), "unprotectedAttributes");
        }
        else
        {
            // An absent value still fills the slot, so getUnprotectedAttributes finds an Optional
            // with exists false and returns null.
            addComponent(new Optional(null, false), "unprotectedAttributes");
        }
    }

    /**     
    This method is for use by internal users and is used to set a special session
    key onto an existing data item.
    @param key The new content encryption key
    @param spec The AlgorithmParameters object used in JCA sessions
    @throws IOException Thrown if an IO exception occurs.
    */
    public void setSessionKey(SecretKey key, AlgorithmParameters spec) throws IOException
    {
        if (key == null)
        {
            throw new IllegalArgumentException("EncryptedDataInternal.setSessionKey(SecretKey,AlgorithmParameters) : SecretKey is null.");
        }
        
        // Only the key is checked; spec is passed on as given, including null.
        getEncryptedContentInfo().setSessionKey(key, spec);
    }

    /**
    Streams the caller inward data.
    @return This data items inward data.
    */
    public InputStream getInputStream()
    {
        return getEncryptedContentInfo().getContentInputStream();
    }

    /**
    Gets the output stream of the encrypted content info.
    @return The content output stream.
    */
    public OutputStream getOutputStream() throws IOException
    {
        return getEncryptedContentInfo().getContentOutputStream();
    }
    
    /**
     * The content info is finished before encode() so the encoding reflects the completed content.
     */
    public void finish() throws IOException
    {
        try
        {
            getEncryptedContentInfo().finish();
            encode(); //very important!!
        }
        catch (CoderException cx)
        {
            // Coder failures are reported as a malformed message, keeping the cause.
            throw new BadMessageFormatException("EncryptedDataInternal.finish() : "+cx.getMessage(), cx);
        }
    }
    
    /** gets the version */
    public int getVersion()
    {
        return ((Asn1Integer)getComponent("version")).value.intValue();
    }    

    /** gets the content type */
    public Pkcs7DataOid getContentType()
    {
        return getEncryptedContentInfo().getContentType();
    }

    /** gets the content encryption algorithm */
    public AlgorithmIdentifier getContentEncryptionAlgorithm()
    {
        return getEncryptedContentInfo().getContentEncryptionAlgorithm();
    }

    /** gets the unprotected attributes, or null if absent */
    public Attributes getUnprotectedAttributes()
    {
        Optional o = (Optional)getComponent("unprotectedAttributes");

        if (o.exists)
        {
            return (Attributes)o.getPrimitive();
        }
        else
        {
            return null;
        }
    }
    
    /** reads all content from the input stream and returns the bytes*/
    public ByteArray getByteArray() throws IOException
    {
        // Reads the stream to its end and holds all content in memory; the stream itself is not
        // closed here.
        ByteArrayOutputStream byos = new ByteArrayOutputStream();
        
        InputStream is = this.getInputStream();
        
        byte[] buff = new byte[10*1024];
        int read = 0;
        
        while ((read = is.read(buff)) != -1)
        {
            byos.write(buff, 0, read);
        }
        
        byos.flush();
        byos.close();
        
        return new ByteArray(byos.toByteArray());
        
    }

    //---------------------------------------------------------------
    // CACHED ENCODINGS FOR FASTER LOCAL ACCESS.
    //---------------------------------------------------------------

    /** gets the cached encrypted content info*/
    private EncryptedContentInfo getEncryptedContentInfo()
    {
        // Looked up by name once and reused; the cache is never reset.
        if  (cachedContentInfo == null)
        {
            cachedContentInfo = (EncryptedContentInfo)getComponent("encryptedContentInfo");
        }

        return cachedContentInfo;
    }
    
}
