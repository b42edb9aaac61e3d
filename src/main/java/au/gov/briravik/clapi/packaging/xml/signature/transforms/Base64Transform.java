/*
 * Decodes base64 content carried by a ResourceContext into a new ResourceContext. The context's
 * type code decides how the input is read. An instance is either built fresh in a document, where
 * the Transform constructor writes the Algorithm attribute, or wrapped around an existing element
 * through getInstance, which checks that attribute first.
 */
package au.gov.briravik.clapi.packaging.xml.signature.transforms;

import au.gov.briravik.clapi.packaging.xml.XMLException;
import au.gov.briravik.clapi.packaging.xml.XMLUtils;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContext;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.base64.Base64;
import au.gov.briravik.common.utils.base64.Base64InputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Base64Transform extends Transform
{

    public Base64Transform(Document document)
    {
        super(document, "http://www.w3.org/2000/09/xmldsig#base64");
    }

    /**
     * Reached only through getInstance, after the Algorithm value has been matched.
     */
    private Base64Transform(Element element)
    {
        super(element);
    }

    public ResourceContext transform(ResourceContext rc, TransformHistory th)
            throws TransformException
    {
        if(rc == null)
            throw new IllegalArgumentException("Base64Transform.transform(ResourceContext) - The supplied ResourceContext is null.");
        // A null Algorithm aborts the transform before any input is touched.
        String uri = getAttribute("Algorithm");
        if(uri == null)
            throw new TransformException("Base64Transform.transform(ResourceContext) - The Algorithm attribute does not exist.");
        try
        {
            // Any type code other than 1, 2 or 3 leaves the switch and reaches the exception after
            // it.
            switch(rc.type)
            {
                case 1: // input stream
                    // The stream is handed to a Base64InputStream, and the new context carries
                    // that wrapping stream.
                    return new ResourceContext(new Base64InputStream(rc.getInputStream()));

                case 2: // single node
                    Node n = rc.getNode();
                    // For the listed node types, the whole string value of the node, as built by
                    // XMLUtils, is decoded as one base64 text.
                    switch(n.getNodeType())
                    {
                        // element, text, CDATA, entity reference, document
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                        case 9:
                        {
                            String str = XMLUtils.getStringValue(n);
                            return new ResourceContext(Base64.decode(str));
                        }

                        // Other DOM node types, such as attributes (2) or comments (8), give an
                        // empty ByteArray instead of an error.
                        default:
                            return new ResourceContext(new ByteArray());
                    }

                case 3: // node set: only text and CDATA nodes are decoded
                    NodeList nl = rc.getNodeSet();
                    ByteArray ba = new ByteArray();
                    // Text and CDATA values are joined in list order and decoded once, so base64
                    // split across nodes still decodes as one text; for example, text nodes "QU"
                    // and "JD" become "QUJD" before decoding.
                    int m = 0;
                    for(int len = nl.getLength(); m < len; m++)
                    {
                        Node node = nl.item(m);
                        if(node.getNodeType() != 3 && node.getNodeType() != 4)
                            continue;
                        // Java accepts "UTF8" as an alias of UTF-8; if it were refused, the
                        // UnsupportedEncodingException is wrapped below.
                        ba.append(node.getNodeValue().getBytes("UTF8"));
                    }

                    return new ResourceContext(Base64.decode(ba));
            }
            throw new TransformException((new StringBuffer()).append("Base64Transform.transform(ResourceContext) - ResourceContext '").append(rc.type).append("' not supported !").toString());
        }
        catch(XMLException e)
        {
            // XML, encoding and I/O failures are all rethrown as TransformException, with the
            // original as cause.
            throw new TransformException("Base64Transform.transform(ResourceContext)", e);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new TransformException("Base64Transform.transform(ResourceContext)", e);
        }
        catch(IOException e)
        {
            throw new TransformException("Base64Transform.transform(ResourceContext)", e);
        }
    }

    /**
     * The Algorithm value must match the base64 URI exactly; a mismatch is an
     * IllegalArgumentException, not a TransformException.
     */
    public static Transform getInstance(Element element)
    {
        if(element == null)
            throw new IllegalArgumentException("Base64Transform.getInstance(Element) - The supplied Element is null.");
        String uri = element.getAttribute("Algorithm");
        if(uri != null && uri.equals("http://www.w3.org/2000/09/xmldsig#base64"))
            return new Base64Transform(element);
        else
            throw new IllegalArgumentException("Base64Transform.getInstance(Element) - The supplied Transform is not a Base64Transform.");
    }
}
