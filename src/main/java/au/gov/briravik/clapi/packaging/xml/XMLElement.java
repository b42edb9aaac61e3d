package au.gov.briravik.clapi.packaging.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>XMLElement serves as base class for all
 * CSI supported WebServices Security elements that will be used in signature
 * operations, and the W3C XMLSignature elements that are used in these elements.</p>
 * <p>Even though XMLElements can be used stand-alone, most of their functionality is
 * used by elements that have XMLElement as their base class.</p>
 */

public class XMLElement
{
  // WebServices Security attributes
  public static final String ATTRIBUTE_ALGORITHM = "Algorithm";
  public static final String ATTRIBUTE_URI       = "URI";
  public static final String ATTRIBUTE_TYPE      = "Type";
  public static final String ATTRIBUTE_ID        = "Id";
  public static final String ATTRIBUTE_MIMETYPE  = "MimeType";
  public static final String ATTRIBUTE_ENCODING  = "Encoding";
  public static final String ATTRIBUTE_TARGET    = "Target";

  // The fixed namespaces
  public static final String NAMESPACE_XMLNS     = "http://www.w3.org/2000/xmlns/";
  public static final String NAMESPACE_XMLDSIG   = "http://www.w3.org/2000/09/xmldsig#";
  public static final String NAMESPACE_WSSE      = "http://schemas.xmlsoap.org/ws/2003/06/secext";
  /**
   * getDefaultPrefix matches these namespace strings exactly to choose a prefix.
   */
  public static final String NAMESPACE_CSI       = "http://csi.business.gov.au/CSI/2004/04/csi";

  /**
   * Holds the W3C DOM Element these CSISignature objects use for their base data.
   */

  private Element element;

  /**
   * The constructor creates a new XMLElement. The element name must be defined
   * in who's context the element must be created and for elements that are part of the WebServices Security, WS Security Utility
   * or XMLSignature specification.
   * @param context The context to create the new Element in.
   * @param elementName The name of the element without any namespace info, such as "Signature", "SignedInfo" or "Qualifier"
   * @param elementNamespace The elements XML namespace
   */

  protected XMLElement(Document context, String elementName, String elementNamespace)
  {
    // Check the arguments
    if(context == null)
      throw new IllegalArgumentException("XMLElement(Document, String, String) - The supplied Document is null.");
    // elementNamespace may be null, which creates an element with no namespace.
    if(elementName == null)
      throw new IllegalArgumentException("XMLElement(Document, String, String) - The supplied elementName is null.");

    // Determine values
    String elementPrefix = getDefaultPrefix(elementNamespace);

    // Create the element
    if(elementNamespace == null)
    {
      // Simply create a new Element, without prefix or namespace
      element = context.createElementNS(null, elementName);
    }
    else if(elementPrefix != null && elementPrefix.length() != 0)
    {
      // Create a new element in the indicated namespace and using the indicated prefix
      this.element = context.createElementNS(elementNamespace, elementPrefix + ":" + elementName);
      // createElementNS does not add a namespace declaration, so the xmlns attribute is set here
      // explicitly. Without it the serialized element would lack the declaration.
      this.element.setAttributeNS(XMLElement.NAMESPACE_XMLNS, "xmlns:" + elementPrefix, elementNamespace);
    }
    else
    {
      // Create a new element in the indicated XML namespace but without a prefix
      this.element = context.createElementNS(elementNamespace, elementName);
      // A namespace without a known prefix becomes the default namespace of this element.
      this.element.setAttributeNS(XMLElement.NAMESPACE_XMLNS, "xmlns", elementNamespace);
    }
  }

  /**
   * The constructor creates a new XMLElement that encapsulates the supplied W3C dom Element.
   * Note that the underlying Element must have the correct element name attribute in its tag.
   * @param element The Element to encapsulate.
   */

  protected XMLElement(Element element)
  {
    // Check the argument
    if (element == null)
      throw new IllegalArgumentException("XMLElement(Element) - The supplied Element is null.");

    // Store all arguments
    this.element = element;
  }

  /**
  * Returns this object's associated W3C DOM Element.
  * @return The associated Element.
  */

  public Element getElement()
  {
    // The live DOM element is returned, so any change to it changes the document.
    return element;
  }

  // Utility methods

  /**
  * Retrieve the W3C dom Document this CSISignature is associated with.
  * @return The associated Document.
  */

  public Document getOwnerDocument()
  {
    return XMLUtils.getOwnerDocument(this);
  }

  /**
  * Adds a new child element to the underlying Element.
  * @param child The child to add, must be non-null.
  */

  protected void addChild(XMLElement child)
  {
    // Check argument
    if(child == null)
      throw new IllegalArgumentException("XMLElement.addChild(XMLElement) - The suppled XMLElement is null.");

    // Add the child
    this.element.appendChild(child.getElement());
  }

  /**
  * Appends a text node containing a line feed character directly to this element. This is useful when
  * creating XML documents which have to be readable by humans.
  * @param indentation The Tab characters and spaces to append after the LF character.
  */

  protected void addReturn(String indentation)
  {
    Document context = XMLUtils.getOwnerDocument(this);
    // A null indentation appends only the line feed.
    this.element.appendChild(context.createTextNode("\n" + (indentation != null ? indentation : "")));
  }

  /**
  * Sets a specific attribute in this element to the supplied value. The namespace has to supply
  * with the attribute name if there is any. For example, setAttribute("WSU:Id", "Foo");
  * @param attributeName The attributeName XML qualified name
  * @param attributeValue The attributeValue
  */

  protected void setAttribute(String attributeName, String attributeValue)
  {
    // Check arguments
    if(attributeName == null)
      throw new IllegalArgumentException("XMLElement.setAttribute(String, String) - The supplied attributeName is null.");
    // A null value is rejected rather than stored as an empty attribute.
    if(attributeValue == null)
      throw new IllegalArgumentException("XMLElement.setAttribute(String, String) - The supplied attributeValue is null.");

    // Set the attribute value
    this.element.setAttributeNS(null, attributeName, attributeValue);
  }

  /**
  * Retrieves the attribute value for the attribute "attributeName".
  * @param attributeName The name of the attribute of which the value should be returned
  * @return The attributeValue
  */

  protected String getAttribute(String attributeName)
  {
    // Check arguments
    if(attributeName == null)
      throw new IllegalArgumentException("XMLElement.getAttribute(String) - The supplied attributeName is null.");

    // Get the attribute value
    return this.element.getAttributeNS(null, attributeName);
  }

  /**
  * Removes the attribute "attributeName".
  * @param attributeName The name of the attribute to remove
  */

  protected void removeAttribute(String attributeName)
  {
    // Check arguments
    if(attributeName == null)
      throw new IllegalArgumentException("XMLElement.removeAttribute(String) - The supplied attributeName is null.");

    // Remove the attribute
    this.element.removeAttributeNS(null, attributeName);
  }

  /**
  * Look for a direct child element in this element that is in the namespace "namespaceURI" and has the
  * local name "localName". Having localName equal to "*" will match any child name that conforms to
  * to the namespaceURI.
  * @param localName The local name to look for in the child
  * @param namespaceURI The namespace
  * @return The Element found or null if the elements doesn't exist
  */

  public Element findChild(String localName, String namespaceURI)
  {
    // Index 0 returns the first matching child.
    return findChild(this.element, localName, namespaceURI, 0);
  }

  /**
  * Look for the first direct child element of the supplied element that is in the namespace "namespaceURI" and has the
  * local name "localName".
  * @param element The element to do the lookup in
  * @param localName The local name to look for in the child
  * @param namespaceURI The namespace
  * @return The Element found or null if the elements doesn't exist
  */

  protected static Element findChild(Element element, String localName, String namespaceURI)
  {
    return findChild(element, localName, namespaceURI, 0);
  }

  /**
  * Look for the nth direct child element in this element that is in the namespace "namespaceURI" and has the
  * local name "localName". Having localName equal to "*" will match any child name
  * @param localName The local name to look for in the child
  * @param index The index of the matching elements to check for
  * @param namespaceURI The namespace
  * @return The Element found or null if the elements doesn't exist
  */

  protected Element findChild(String localName, String namespaceURI, int index)
  {
    return findChild(this.element, localName, namespaceURI, index);
  }

  /**
  * Look for a direct child element of the supplied element that is
  * in the namespace "namespaceURI" and has the local name "localName". Having localName
  * equal to "*" will match any child name. If two children elements are found that match the indicated
  * name and namespace, and the index is set to 1, the second child is returned.
  * @param element The element to do the lookup in
  * @param localName The local name to look for in the child
  * @param index The index of the matching element to look for
  * @param namespaceURI The namespace
  * @return The Element found or null if the elements doesn't exist
  */

  private static Element findChild(Element element, String localName, String namespaceURI, int index)
  {
    // Check arguments
    if(element == null)
      throw new IllegalArgumentException("XMLElement.findChild(String, String, int) - The supplied element is null");
    if(localName == null)
      throw new IllegalArgumentException("XMLElement.findChild(String, String, int) - The supplied localName is null");
    // A negative index is rejected. An index past the last match returns null.
    if(index < 0)
      throw new IllegalArgumentException("XMLElement.findChild(String, String, int) - The index is negative !");

    // Cache the results
    NodeList children = element.getChildNodes();
    // Only direct children are searched, and nodes other than elements are skipped.
    int size = children.getLength();
    int matching = 0;

    // Search the children
    for(int i = 0; i < size; i++)
    {
      // Get the child node
      Node child = children.item(i);

      // Is this an element?
      if(child.getNodeType() == Node.ELEMENT_NODE)
      {
        // Check to see whether this child is in the same namespace as the caller is looking for
        String childNamespace = child.getNamespaceURI();
        // A namespace matches only by exact string. A null namespaceURI matches only children
        // without a namespace and is not a wildcard.
        if((namespaceURI != null && childNamespace != null && childNamespace.equals(namespaceURI)) ||
            (namespaceURI == null && childNamespace == null))
        {
          // Check the name using the local name
          String childName = child.getLocalName();
          // "*" matches any local name, but the namespace must still match. The count is compared
          // before it is incremented, so index 0 gives the first match.
          if(localName.equals("*") || localName.equals(childName))
          {
            // Is this the index we're looking for?
            if(matching++ == index)
              return (Element)child;
          }
        }
      }
    }

    // Nothing found
    return null;
  }

  /**
  * Returns the number of children that fit the specific criteria.
  * @param localName The name of the children to look for, or "*" if all children must be counted.
  * @param namespaceURI The namespace of the children to look for, or null for children without a namespace.
  * @return The number of children that had the specific name and namespace
  */

  protected int numberOfChildren(String localName, String namespaceURI)
  {
    return numberOfChildren(this.element, localName, namespaceURI);
  }

  /**
  * Returns the number of children of the supplied element that fit the specific criteria.
  * @param element The element to look for children in
  * @param localName The name of the children to look for, or "*" if all children must be counted.
  * @param namespaceURI The namespace of the children to look for, or null for children without a namespace.
  * @return The number of children that had the specific name and namespace
  */

  protected static int numberOfChildren(Element element, String localName, String namespaceURI)
  {
    // Check arguments
    if(element == null)
      throw new IllegalArgumentException("XMLElement.numberOfChildren(String, String) - The supplied element is null");
    if(localName == null)
      throw new IllegalArgumentException("XMLElement.numberOfChildren(String, String) - The supplied localName is null");

    // Cache the results
    NodeList children = element.getChildNodes();
    int size = children.getLength();
    int matching = 0;

    // Search the children
    for(int i = 0; i < size; i++)
    {
      // Get the child node
      Node child = children.item(i);

      // Is this an element?
      if(child.getNodeType() == Node.ELEMENT_NODE)
      {
        // Check to see whether this child is in the same namespace as the caller is looking for
        String childNamespace = child.getNamespaceURI();
        // The same namespace rule as findChild applies: exact string match, or both null.
        if((namespaceURI != null && childNamespace != null && childNamespace.equals(namespaceURI)) ||
            (namespaceURI == null && childNamespace == null))
        {
          // Check the name using the local name
          String childName = child.getLocalName();
          // "*" counts every element child in the namespace.
          if(localName.equals("*") || localName.equals(childName))
            ++matching;
        }
      }
    }

    // Return the number of matching elements found
    return matching;
  }

  /**
  * Retrieves the default prefix for a XML namespace.
  * @param namespaceURI The namespace to generate a default prefix for.
  * @return The prefix that should be used or null if no default prefix is known.
  */

  private String getDefaultPrefix(String namespaceURI)
  {
    // Check namespace
    if (namespaceURI == null)
      return null;

    // Generate the prefix
    if (XMLElement.NAMESPACE_XMLNS.equals(namespaceURI))
      return "xmlns";
    else if (XMLElement.NAMESPACE_XMLDSIG.equals(namespaceURI))
      return "ds";
    else if (XMLElement.NAMESPACE_WSSE.equals(namespaceURI))
      return "wsse";
    else if (XMLElement.NAMESPACE_CSI.equals(namespaceURI))
      return "csi";
    else
      return null;
  }
}
