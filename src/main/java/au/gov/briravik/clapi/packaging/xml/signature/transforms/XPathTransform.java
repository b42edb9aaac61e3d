/*
 * Builds and applies an XPath filtering transform for XML signatures. The public constructor
 * stores the expression as the text of a ds:XPath child of the base element, which uses the XPath
 * 1.0 algorithm URI, and getInstance rewraps an existing element that carries that URI. transform
 * reads the expression back from the child and collects the prefixes declared on the child and its
 * ancestors. It then has the evaluator keep the nodes of the resource's node set for which the
 * expression holds, with the document element as root. The kept nodes, paired with the original
 * document, form the result.
 */
package au.gov.briravik.clapi.packaging.xml.signature.transforms;

import au.gov.briravik.clapi.packaging.xml.XMLUtils;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContext;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContextException;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathUtils;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathException;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathEvaluator;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XPathTransform extends Transform
{

    public XPathTransform(Document document, String expression)
    {
        super(document, "http://www.w3.org/TR/1999/REC-xpath-19991116");
        // The null check runs after the base element has been built by the superclass constructor.
        if(expression == null)
            throw new IllegalArgumentException("XPathTransform(Document, String) - The supplied expression is null.");
        // The child is created in the signature namespace, which is where transform later looks it
        // up by local name.
        Element xpath = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:XPath");
        xpath.appendChild(document.createTextNode(expression));
        getElement().appendChild(xpath);
    }

    private XPathTransform(Element element)
    {
        super(element);
    }

    public ResourceContext transform(ResourceContext rc, TransformHistory ht)
            throws TransformException
    {
        if(rc == null)
            throw new IllegalArgumentException("XPathTransform.transform(ResourceContext) - The supplied ResourceContext is null.");
        Element xpath = findChild("XPath", "http://www.w3.org/2000/09/xmldsig#");
        // An element without a ds:XPath child cannot be applied and throws TransformException.
        if(xpath == null)
            throw new TransformException("XPathTransform.transform(ResourceContext) - The XPath element does not exist.");
        try
        {
            // The prefixes of the expression are those in scope at the XPath element.
            Hashtable namespaces = new Hashtable();
            // Only prefixed declarations are kept; for example, xmlns:ds maps "ds" (the text after
            // the six characters of "xmlns:") to its URI, while a plain xmlns default declaration
            // is skipped.
            for(Enumeration e = XMLUtils.getNamespaceAttributesInAncestors(xpath).elements(); e.hasMoreElements();)
            {
                Attr attr = (Attr)e.nextElement();
                if(attr.getNodeName().startsWith("xmlns:"))
                    namespaces.put(attr.getNodeName().substring(6), attr.getNodeValue());
            }
            Document doc = rc.getDocument();
            NodeList nl = rc.getNodeSet();
            // The evaluator filters the existing node set rather than selecting from the whole
            // document; the document element serves as the root for the evaluation.
            nl = XPathEvaluator.getInstance().evaluate(nl, XMLUtils.getStringValue(xpath), doc.getDocumentElement(), namespaces);
            // The optional history receives a byte form of the kept nodes, not the node list
            // itself.
            if(ht != null)
                ht.addTransform(XPathUtils.toByteArray(nl));
            // The result stays node-set based and carries the same document, so a later transform
            // can still work on nodes.
            return new ResourceContext(nl, doc);
        }
        catch(ResourceContextException e)
        {
            throw new TransformException("XPathTransform.transform(ResourceContext)", e);
        }
        catch(XPathException e)
        {
            throw new TransformException("XPathTransform.transform(ResourceContext)", e);
        }
    }

    public static Transform getInstance(Element element)
    {
        if(element == null)
            throw new IllegalArgumentException("XPathTransform.getInstance(Element) - The supplied Element is null.");
        String uri = element.getAttribute("Algorithm");
        // Only an exact match with the XPath 1.0 URI is accepted; anything else throws
        // IllegalArgumentException.
        if(uri != null && uri.equals("http://www.w3.org/TR/1999/REC-xpath-19991116"))
            return new XPathTransform(element);
        else
            throw new IllegalArgumentException("XPathTransform.getInstance(Element) - The supplied Transform is not an XPathTransform.");
    }
}
