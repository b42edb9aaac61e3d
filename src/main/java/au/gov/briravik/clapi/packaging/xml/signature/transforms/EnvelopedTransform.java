/*
 * Strips the signature from the data being signed. The incoming node set is filtered by an XPath
 * that keeps only nodes which neither are nor lie inside a dsig:Signature element. The result
 * comes back as a new node-set context over the same document. When a history is supplied, the
 * filtered set is also recorded in byte form.
 */
package au.gov.briravik.clapi.packaging.xml.signature.transforms;

import au.gov.briravik.clapi.packaging.xml.resource.ResourceContext;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContextException;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathUtils;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathException;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathEvaluator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class EnvelopedTransform extends Transform
{

    public EnvelopedTransform(Document document)
    {
        super(document, "http://www.w3.org/2000/09/xmldsig#enveloped-signature");
    }

    private EnvelopedTransform(Element element)
    {
        super(element);
    }

    public ResourceContext transform(ResourceContext rc, TransformHistory ht)
            throws TransformException
    {
        if(rc == null)
            throw new IllegalArgumentException("EnvelopedTransform.transform(ResourceContext) - The supplied ResourceContext is null.");
        try
        {
            // If the context cannot supply its document or node set, the ResourceContextException
            // is rethrown as a TransformException.
            Document doc = rc.getDocument();
            NodeList nl = rc.getNodeSet();
            // For example, with a Signature child under the root, the Signature and all its
            // descendants are dropped, while the root and its other children remain.
            nl = XPathEvaluator.getInstance().evaluate(nl, "not(ancestor-or-self::dsig:Signature)", doc.getDocumentElement());
            // History is optional; null skips recording without affecting the result.
            if(ht != null)
                ht.addTransform(XPathUtils.toByteArray(nl));
            return new ResourceContext(nl, doc);
        }
        catch(ResourceContextException e)
        {
            throw new TransformException("EnvelopedTransform.transform(ResourceContext)", e);
        }
        catch(XPathException e)
        {
            throw new TransformException("EnvelopedTransform.transform(ResourceContext)", e);
        }
    }

    /**
     * Requires an exact match on the enveloped-signature URI before wrapping the element.
     */
    public static Transform getInstance(Element element)
    {
        if(element == null)
            throw new IllegalArgumentException("EnvelopedTransform.getInstance(Element) - The supplied Element is null.");
        String uri = element.getAttribute("Algorithm");
        if(uri != null && uri.equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature"))
            return new EnvelopedTransform(element);
        else
            throw new IllegalArgumentException("EnvelopedTransform.getInstance(Element) - The supplied Transform is not an EnvelopedTransform.");
    }
}
