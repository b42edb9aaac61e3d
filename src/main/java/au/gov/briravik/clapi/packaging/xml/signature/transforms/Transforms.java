/*
 * Represents the dsig:Transforms element and runs its Transform children as a chain. Each child's
 * output context becomes the next child's input, and the same history object goes to every step.
 * The final context is returned.
 */
package au.gov.briravik.clapi.packaging.xml.signature.transforms;

import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContext;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignatureException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Transforms extends XMLElement
{

    public Transforms(Document document)
    {
        super(document, "Transforms", "http://www.w3.org/2000/09/xmldsig#");
    }

    private Transforms(Element element)
    {
        super(element);
    }

    /**
     * Children run in the order they were added.
     */
    public void addTransform(Transform transform)
    {
        addChild(transform);
    }

    public ResourceContext transform(ResourceContext rc, TransformHistory th)
            throws TransformException
    {
        // The count is taken once before the loop; with no Transform children, rc is returned
        // unchanged.
        int n = numberOfChildren("Transform", "http://www.w3.org/2000/09/xmldsig#");
        for(int i = 0; i < n; i++)
        {
            Element e = findChild("Transform", "http://www.w3.org/2000/09/xmldsig#", i);
            try
            {
                // Each child is rebuilt from its element on every call, so the chain follows the
                // element's current Algorithm attributes.
                Transform t = Transform.getInstance(e);
                rc = t.transform(rc, th);
            }
            catch(XMLSignatureException ex)
            {
                throw new TransformException("Transforms.transform(ResourceContext)", ex);
            }
        }

        return rc;
    }

    /**
     * Checks the namespace and local name only; the Transform children are validated later, when
     * transform runs.
     */
    public static Transforms getInstance(Element element)
    {
        if(element == null)
            throw new IllegalArgumentException("Transforms.getInstance(Element) - The supplied Element is null.");
        if(!element.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#"))
            throw new IllegalArgumentException("Transforms.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");
        if(!element.getLocalName().equals("Transforms"))
            throw new IllegalArgumentException("Transforms.getInstance(Element) - The supplied Element is not a Transforms");
        else
            return new Transforms(element);
    }
}
