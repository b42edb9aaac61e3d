package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A wrapper for the ASN1 type EncapsulatedContentInfo. <p> <PRE>
 * EncapsulatedContentInfo ::= SEQUENCE { eContentType ContentType, eContent [0] EXPLICIT OCTET STRING
 * OPTIONAL } </PRE>
 *
 */
public final class EncapsulatedContentInfo extends ASN1Sequence
{
    /**
     * True for an instance built for encoding; only the no-argument constructor clears it. It
     * decides which stream getter may be called and what finish() does.
     */
    private boolean encoding = true;

    private InputStream contentInputStream = null;
    private OutputStream contentOutputStream = null;

    // True when the content is carried outside (detached signature).
    private boolean detached = false;

    /**
     * Constructs an instance of EncapsulatedContentInfo for decoding.
     */
    public EncapsulatedContentInfo()
    {
        super();

        encoding = false;

        addComponent(new ASN1ObjectIdentifier(), "contentType");
        // When decoding, eContent may be absent, as in a detached signature; getContent() then
        // returns null.
        addComponent(new Optional(new ASN1Explicit(new DataContent(), 0)), "content");
    }

    /**
     * Constructs an instance of EncapsulatedContentInfo for encoding.
     */
    public EncapsulatedContentInfo(Oid contentType, boolean content)
    {
        super();

        if (contentType == null)
            throw new IllegalArgumentException("EncapsulatedContentInfo(Oid,boolean) : Oid is null.");

        // A false content flag marks the structure detached before any component is added; the
        // content Optional below is then created as absent.
        if (!content)
            setDetached();

        addComponent(new ASN1ObjectIdentifier(contentType), "contentType");
        addComponent(new Optional(new ASN1Explicit(new DataContent(), 0), content), "content");
    }

    /**
     * Returns a InputStream for reading the unencoded byte[].
     *
     * @return Returns an InputStream which will allow you to read the content byte[]. If there is no
     *         content the NULL is returned.
     */
    public InputStream getContentInputStream()
    {
        if (encoding)
            throw new IllegalStateException("EncapsulatedContentInfo.getContentInputStream() : Unable to get the content InputStream when encoding. Use getContentOutputStream() instead.");

        Content content = getContent();
        if (content == null)
            return null;

        try
        {
            // Kept so that finish() can close it.
            contentInputStream = content.getInputStream();
            return contentInputStream;
        } catch (IOException e)
        {
            // An IOException is reported as null, the same as absent content.
            return null;
        }
    }

    /**
     * Returns a OutputStream for writing the unencoded byte[] to.
     *
     * @return Returns an OutputStream which will allow you to write the content byte[]. If there is no place
     *         to write the content then NULL is returned.
     */
    public OutputStream getContentOutputStream()
    {
        if (!encoding)
        {
            throw new IllegalStateException("EncapsulatedContentInfo.getContentOutputStream() : " +
                    "Unable to get the content OutputStream when decoding. Use getContentInputStream() instead.");
        }

        Content content = getContent();
        if (content == null)
            return null;

        try
        {
            contentOutputStream = content.getOutputStream();
            return contentOutputStream;
        } catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Must be called to ensure data has been written correctly to the stream.
     */
    public void finish() throws IOException
    {
        try
        {
            if (encoding)
            {
                // The stream is null if getContentOutputStream() was never called or the content
                // is detached; finishEncoding() still runs so the sequence is ended.
                if (contentOutputStream != null)
                    contentOutputStream.close();
                finishEncoding();
            } else
            {
                // Closed only if getContentInputStream() returned a stream.
                if (contentInputStream != null)
                {
                    contentInputStream.close();
                }
            }
        } catch (CoderException e)
        {
            throw new BadMessageFormatException(
                    "EncapsulatedContentInfo.finish() : " + e.getMessage(), e);
        }
    }

    /**
     * Returns the Content Type.
     */
    public Pkcs7DataOid getContentType()
    {
        // A new Pkcs7DataOid is built from the stored identifier on every call.
        return new Pkcs7DataOid(((ASN1ObjectIdentifier) getComponent("contentType")).oid.getValue());
    }

    /**
     * Marks the content as detached: the eContent is left out of the encoding.
     */
    private void setDetached()
    {
        detached = true;
        // With no content nothing else stops the streamed encoding: stop here, so that the
        // SignerInfos added when the SignedData is finished are still written.
        stopEncodingAt = true;
    }

    private Content getContent()
    {
        Optional optional = (Optional) getComponent("content");
        // Absent when the decoded message had no eContent or when built with content false.
        if (optional.exists)
            return (DataContent) optional.getPrimitive();
        else
            return null;
    }
}
