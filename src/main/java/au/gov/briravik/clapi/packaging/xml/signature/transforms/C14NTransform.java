/*
 * Wraps a Canonical XML 1.0 transform element, with or without comments, and applies it to a
 * resource, producing canonical bytes. The public constructor builds a new element for a document
 * and algorithm URI, and getInstance rewraps an existing Transform element after checking its
 * Algorithm attribute. transform feeds a stream, a single node or a node set to the canonicalizer
 * according to the resource's type. It adds the output to the optional history and returns it as a
 * new byte-based ResourceContext, with checked failures rethrown as TransformException.
 */
package au.gov.briravik.clapi.packaging.xml.signature.transforms;

import au.gov.briravik.clapi.packaging.xml.resource.ResourceContext;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContextException;
import au.gov.briravik.clapi.packaging.xml.signature.c14n.Canonicalization20010315;
import au.gov.briravik.clapi.packaging.xml.signature.c14n.CanonicalizationException;
import au.gov.briravik.common.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class C14NTransform extends Transform
{

    public C14NTransform(Document document, String algorithmURI)
    {
        super(document, algorithmURI);
        // Only the two Canonical XML 1.0 URIs are accepted; any other URI throws
        // IllegalArgumentException.
        if(!C14N_URI.equals(algorithmURI) && !C14N_WITH_COMMENTS_URI.equals(algorithmURI))
            throw new IllegalArgumentException("C14NTransform(Document, String) - The algorithm '" + algorithmURI + "' is not a Canonical XML 1.0 algorithm.");
    }

    /**
     * Used only by getInstance, which has already checked the Algorithm attribute.
     */
    private C14NTransform(Element element)
    {
        super(element);
    }

    public ResourceContext transform(ResourceContext rc, TransformHistory th)
            throws TransformException
    {
        if(rc == null)
            throw new IllegalArgumentException("C14NTransform.transform(ResourceContext) - The supplied ResourceContext is null.");
        try
        {
            // The canonicalizer takes the element's own Algorithm attribute, so whether comments
            // are kept follows the URI the element carries.
            Canonicalization20010315 c14n = new Canonicalization20010315(getAttribute("Algorithm"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            switch(rc.type)
            {
                case ResourceContext.STREAM_TYPE:
                    c14n.canonicalize(rc.getInputStream(), out);
                    break;

                case ResourceContext.NODE_TYPE:
                    c14n.canonicalize(rc.getNode(), out);
                    break;

                case ResourceContext.NODESET_TYPE:
                    c14n.canonicalize(rc.getNodeSet(), out);
                    break;

                // Any other resource type fails with TransformException rather than
                // IllegalArgumentException.
                default:
                    throw new TransformException("C14NTransform.transform(ResourceContext) - ResourceContext '" + rc.type + "' not supported !");
            }
            ByteArray result = new ByteArray(out.toByteArray(), false);
            // The history is optional; when it is null, nothing is recorded.
            if(th != null)
                th.addTransform(result);
            // The result is always byte-based, whatever the input type was, so the next transform
            // receives bytes.
            return new ResourceContext(result);
        }
        catch(CanonicalizationException e)
        {
            // Each checked failure is wrapped with its cause kept.
            throw new TransformException("C14NTransform.transform(ResourceContext)", e);
        }
        catch(ResourceContextException e)
        {
            throw new TransformException("C14NTransform.transform(ResourceContext)", e);
        }
        catch(IOException e)
        {
            throw new TransformException("C14NTransform.transform(ResourceContext)", e);
        }
    }

    public static Transform getInstance(Element element)
    {
        if(element == null)
            throw new IllegalArgumentException("C14NTransform.getInstance(Element) - The supplied Element is null.");
        String uri = element.getAttribute("Algorithm");
        // Any Algorithm value other than the two Canonical XML 1.0 URIs throws
        // IllegalArgumentException.
        if(C14N_URI.equals(uri) || C14N_WITH_COMMENTS_URI.equals(uri))
            return new C14NTransform(element);
        else
            throw new IllegalArgumentException("C14NTransform.getInstance(Element) - The supplied Transform is not a C14NTransform.");
    }
}
