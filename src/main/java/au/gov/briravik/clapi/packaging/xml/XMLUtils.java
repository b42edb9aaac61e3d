package au.gov.briravik.clapi.packaging.xml;

import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.UnsupportedAlgorithmException;
import au.gov.briravik.clapi.packaging.xml.signature.DigestMethod;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathEvaluator;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.base64.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Hashtable;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;
import org.xml.sax.SAXException;

/**
 * Static helpers shared by the XML signature classes: parsing, element lookup, the XML-DSIG
 * CryptoBinary and base64Binary value types and the namespace context of a Node.
 */

public final class XMLUtils
{
  private XMLUtils()
  {
    // block instantiation
  }

  /**
   * A Text node that stands in for another Node of a node set. XPath evaluation uses the wrapped Node.
   */

  public static abstract class MyDocifiedText implements Text
  {
    /**
     * The Node XPath evaluation uses in place of this Text.
     */
    public Node wrappedNode;
  }

  /**
   * A namespace node of the XPath data model: a namespace declaration in scope at an element, shown as an
   * attribute of that element even when an ancestor declares it. XPath evaluates it at its element.
   */

  private static final class NamespaceNode extends MyDocifiedText implements Attr
  {
    /**
     * The declaring Attr, which may belong to an ancestor of the element this node is shown on.
     */
    private final Attr m_decl;

    /**
     * element is the element the namespace is in scope at, not the one that declares it.
     */
    NamespaceNode(Attr declaration, Element element)
    {
      m_decl = declaration;
      wrappedNode = element;
    }

    private static DOMException readOnly()
    {
      return new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "A namespace node is read only.");
    }

    // Attr
    public String getName() { return m_decl.getName(); }
    /**
     * Always reported as specified.
     */
    public boolean getSpecified() { return true; }
    public String getValue() { return m_decl.getValue(); }
    public void setValue(String value) { throw readOnly(); }
    public Element getOwnerElement() { return (Element)wrappedNode; }
    public TypeInfo getSchemaTypeInfo() { return m_decl.getSchemaTypeInfo(); }
    public boolean isId() { return false; }

    // Node
    public String getNodeName() { return m_decl.getNodeName(); }
    public String getNodeValue() { return m_decl.getNodeValue(); }
    public void setNodeValue(String value) { throw readOnly(); }
    /**
     * Shown as an attribute, though the class also implements Text.
     */
    public short getNodeType() { return Node.ATTRIBUTE_NODE; }
    /**
     * As with DOM attributes there is no parent or siblings; the element is reached through
     * getOwnerElement.
     */
    public Node getParentNode() { return null; }
    public NodeList getChildNodes() { return m_decl.getChildNodes(); }
    public Node getFirstChild() { return m_decl.getFirstChild(); }
    public Node getLastChild() { return m_decl.getLastChild(); }
    public Node getPreviousSibling() { return null; }
    public Node getNextSibling() { return null; }
    public NamedNodeMap getAttributes() { return null; }
    public Document getOwnerDocument() { return m_decl.getOwnerDocument(); }
    public Node insertBefore(Node n, Node ref) { throw readOnly(); }
    public Node replaceChild(Node n, Node old) { throw readOnly(); }
    public Node removeChild(Node old) { throw readOnly(); }
    public Node appendChild(Node n) { throw readOnly(); }
    public boolean hasChildNodes() { return m_decl.hasChildNodes(); }
    /**
     * deep is ignored; the copy wraps the same declaration and element.
     */
    public Node cloneNode(boolean deep) { return new NamespaceNode(m_decl, (Element)wrappedNode); }
    public void normalize() { }
    public boolean isSupported(String feature, String version) { return m_decl.isSupported(feature, version); }
    public String getNamespaceURI() { return m_decl.getNamespaceURI(); }
    public String getPrefix() { return m_decl.getPrefix(); }
    public void setPrefix(String prefix) { throw readOnly(); }
    public String getLocalName() { return m_decl.getLocalName(); }
    public boolean hasAttributes() { return false; }
    public String getBaseURI() { return m_decl.getBaseURI(); }
    /**
     * Document order is that of the element the namespace is in scope at.
     */
    public short compareDocumentPosition(Node other) { return wrappedNode.compareDocumentPosition(other); }
    public String getTextContent() { return m_decl.getNodeValue(); }
    public void setTextContent(String text) { throw readOnly(); }
    /**
     * Identity only: two namespace nodes over the same declaration are not the same node.
     */
    public boolean isSameNode(Node other) { return other == this; }
    public String lookupPrefix(String uri) { return wrappedNode.lookupPrefix(uri); }
    public boolean isDefaultNamespace(String uri) { return wrappedNode.isDefaultNamespace(uri); }
    public String lookupNamespaceURI(String prefix) { return wrappedNode.lookupNamespaceURI(prefix); }
    /**
     * Equality is judged by the declaration alone.
     */
    public boolean isEqualNode(Node other) { return m_decl.isEqualNode(other); }
    public Object getFeature(String feature, String version) { return null; }
    /**
     * User data cannot be set; getUserData always returns null.
     */
    public Object setUserData(String key, Object data, UserDataHandler handler) { throw readOnly(); }
    public Object getUserData(String key) { return null; }

    // Text, CharacterData: the value
    public String getData() { return m_decl.getNodeValue(); }
    public void setData(String data) { throw readOnly(); }
    public int getLength() { return m_decl.getNodeValue().length(); }
    /**
     * Ranges are checked by String.substring, which throws StringIndexOutOfBoundsException.
     */
    public String substringData(int offset, int count) { return m_decl.getNodeValue().substring(offset, offset + count); }
    public void appendData(String arg) { throw readOnly(); }
    public void insertData(int offset, String arg) { throw readOnly(); }
    public void deleteData(int offset, int count) { throw readOnly(); }
    public void replaceData(int offset, int count, String arg) { throw readOnly(); }
    public Text splitText(int offset) { throw readOnly(); }
    public boolean isElementContentWhitespace() { return false; }
    public String getWholeText() { return m_decl.getNodeValue(); }
    public Text replaceWholeText(String content) { throw readOnly(); }

    public String toString()
    {
      return getNodeName() + "=\"" + getNodeValue() + "\" (namespace node of " + wrappedNode.getNodeName() + ")";
    }
  }

  /**
   * Returns the Document of the XMLElement's Element.
   */

  public static Document getOwnerDocument(XMLElement element)
  {
    if(element == null)
      throw new IllegalArgumentException("XMLUtils.getOwnerDocument(XMLElement) - The supplied XMLElement is null.");

    return getOwnerDocument(element.getElement());
  }

  /**
   * Returns the Document of the Node, or the Node itself when it is a Document.
   */

  public static Document getOwnerDocument(Node node)
  {
    if(node == null)
      throw new IllegalArgumentException("XMLUtils.getOwnerDocument(Node) - The supplied Node is null.");

    // A Document's own getOwnerDocument is null in DOM, so a Document is returned as it is.
    if(node.getNodeType() == Node.DOCUMENT_NODE)
      return (Document)node;
    return node.getOwnerDocument();
  }

  /**
   * Parses a Document from the stream.
   * @param in The XML input
   * @param validating Should the parser validate against the DTD
   * @param namespaceAware Should the parser handle namespaces
   */

  public static Document getDocument(InputStream in, boolean validating, boolean namespaceAware) throws XMLException
  {
    if(in == null)
      throw new IllegalArgumentException("XMLUtils.getDocument(InputStream, boolean, boolean) - The supplied InputStream is null.");

    try
    {
      return newFactory(validating, namespaceAware).newDocumentBuilder().parse(in);
    }
    catch(ParserConfigurationException e)
    {
      throw new XMLException("XMLUtils.getDocument(InputStream, boolean, boolean)", e);
    }
    catch(SAXException e)
    {
      throw new XMLException("XMLUtils.getDocument(InputStream, boolean, boolean)", e);
    }
    catch(IOException e)
    {
      throw new XMLException("XMLUtils.getDocument(InputStream, boolean, boolean)", e);
    }
  }

  /**
   * Creates a new empty Document.
   */

  public static Document getDocument(boolean validating, boolean namespaceAware) throws XMLException
  {
    try
    {
      return newFactory(validating, namespaceAware).newDocumentBuilder().newDocument();
    }
    catch(ParserConfigurationException e)
    {
      throw new XMLException("XMLUtils.getDocument(boolean, boolean)", e);
    }
  }

  private static DocumentBuilderFactory newFactory(boolean validating, boolean namespaceAware)
  {
    // External general and parameter entities and XInclude are off for every factory; secure
    // processing is turned on only when not validating.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(validating);
    factory.setNamespaceAware(namespaceAware);
    factory.setXIncludeAware(false);
    try
    {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      if(!validating)
      {
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      }
    }
    catch(ParserConfigurationException e)
    {
      // A parser without one of these features fails with an unchecked exception, not
      // XMLException.
      throw new IllegalStateException("XMLUtils.newFactory(boolean, boolean) - " + e.getMessage());
    }
    return factory;
  }

  /**
   * Returns the first Element matching the XPath expression (prefixes ds/dsig, wsse and csi are known),
   * or null if none matches.
   */

  public static Element findElement(Document doc, String xpath) throws XMLException
  {
    if(doc == null)
      throw new IllegalArgumentException("XMLUtils.findElement(Document, String) - The supplied Document is null.");

    // Non-element matches such as attributes or text are skipped; the first element in the
    // returned list wins.
    NodeList nl = XPathEvaluator.getInstance().evaluate(doc, xpath);
    for(int i = 0; i < nl.getLength(); i++)
    {
      if(nl.item(i).getNodeType() == Node.ELEMENT_NODE)
        return (Element)nl.item(i);
    }
    return null;
  }

  /**
   * Creates an element holding the XML-DSIG CryptoBinary form of the number (base64 of its big-endian
   * magnitude without leading zero octets).
   */

  public static XMLElement toCryptoBinary(Document doc, String localName, String namespace, BigInteger value) throws XMLException
  {
    if(value == null)
      throw new IllegalArgumentException("XMLUtils.toCryptoBinary(Document, String, String, BigInteger) - The supplied BigInteger is null.");

    // toByteArray gives two's complement with a leading zero for a set top bit. 255 gives 00 FF,
    // stripped to FF, base64 "/w==". At least one byte is kept, so zero gives "AA==".
    byte[] bytes = value.toByteArray();
    int start = 0;
    while(start < bytes.length - 1 && bytes[start] == 0)
      start++;
    return toBase64Binary(doc, localName, namespace, new ByteArray(bytes, start, bytes.length - start));
  }

  /**
   * Reads the number of a CryptoBinary element.
   */

  public static BigInteger fromCryptoBinary(Element element) throws XMLException
  {
    // Signum 1 reads the bytes as unsigned: "/w==" gives 255, not -1. Empty content gives zero.
    return new BigInteger(1, fromBase64Binary(element).getBytes());
  }

  /**
   * Creates an element holding the base64 encoding of the data.
   */

  public static XMLElement toBase64Binary(Document doc, String localName, String namespace, ByteArray data) throws XMLException
  {
    if(data == null)
      throw new IllegalArgumentException("XMLUtils.toBase64Binary(Document, String, String, ByteArray) - The supplied ByteArray is null.");

    XMLElement element = new XMLElement(doc, localName, namespace);
    try
    {
      element.getElement().appendChild(doc.createTextNode(Base64.encode(data).toString()));
    }
    catch(IOException e)
    {
      throw new XMLException("XMLUtils.toBase64Binary(Document, String, String, ByteArray)", e);
    }
    return element;
  }

  /**
   * Decodes the base64 content of an element.
   */

  public static ByteArray fromBase64Binary(Element element) throws XMLException
  {
    // A null element, such as a findElement miss, is reported as a checked XMLException.
    if(element == null)
      throw new XMLException("XMLUtils.fromBase64Binary(Element) - The element does not exist.");

    return Base64.decode(getStringValue(element));
  }

  /**
   * Returns the XPath string-value of the Node: the text of all descendant text nodes for an element or
   * a document, the value otherwise.
   */

  public static String getStringValue(Node node)
  {
    if(node == null)
      throw new IllegalArgumentException("XMLUtils.getStringValue(Node) - The supplied Node is null.");

    // Element-like nodes give their text content; other nodes give their own value, or an empty
    // string when it is null.
    switch(node.getNodeType())
    {
      case Node.ELEMENT_NODE:
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
      case Node.ENTITY_REFERENCE_NODE:
        StringBuffer sb = new StringBuffer();
        appendText(node, sb);
        return sb.toString();

      default:
        String value = node.getNodeValue();
        return value != null ? value : "";
    }
  }

  private static void appendText(Node node, StringBuffer sb)
  {
    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      switch(child.getNodeType())
      {
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          sb.append(child.getNodeValue());
          break;

        case Node.ELEMENT_NODE:
        case Node.ENTITY_REFERENCE_NODE:
          appendText(child, sb);
          break;

        // Comments and processing instructions add no text.
        default:
          break;
      }
    }
  }

  /**
   * Returns the namespace nodes of an element: the namespace declarations (xmlns and xmlns:*) in scope at
   * it, keyed by attribute name, as Attrs owned by the element; a declaration on a nearer element hides the
   * same name further up. The element's own declarations count.
   */

  public static Hashtable getNamespaceAttributesInAncestors(Node node)
  {
    // Walks from the node up, keeping the first declaration seen for each name, so the nearest
    // wins. The node must be an Element whenever any declaration is in scope, as it is cast to
    // become the owner element.
    Hashtable result = new Hashtable();
    for(Node current = node; current != null; current = current.getParentNode())
    {
      if(current.getNodeType() != Node.ELEMENT_NODE)
        continue;

      NamedNodeMap attributes = current.getAttributes();
      for(int i = 0; i < attributes.getLength(); i++)
      {
        Attr attr = (Attr)attributes.item(i);
        String name = attr.getNodeName();
        if((name.equals("xmlns") || name.startsWith("xmlns:")) && !result.containsKey(name))
          result.put(name, new NamespaceNode(attr, (Element)node));
      }
    }
    return result;
  }

  /**
   * Returns the xml:* attributes (xml:lang, xml:space ...) the Node inherits from its ancestor elements,
   * keyed by attribute name, or null if there are none.
   */

  public static Hashtable getXMLPrefixAttributesInAncestors(Node node)
  {
    Hashtable result = null;
    // Starts at the parent, so the node's own xml: attributes are not included.
    for(Node current = node.getParentNode(); current != null; current = current.getParentNode())
    {
      if(current.getNodeType() != Node.ELEMENT_NODE)
        continue;

      NamedNodeMap attributes = current.getAttributes();
      for(int i = 0; i < attributes.getLength(); i++)
      {
        Attr attr = (Attr)attributes.item(i);
        String name = attr.getNodeName();
        if(name.startsWith("xml:"))
        {
          if(result == null)
            result = new Hashtable();
          // The nearest ancestor's value wins.
          if(!result.containsKey(name))
            result.put(name, attr);
        }
      }
    }
    return result;
  }

  /**
   * Returns the text to write for a non-ASCII character. The canonical writers are UTF-8 writers, so the
   * character is written as it is.
   */

  public static String encodeUTF8Character(char c)
  {
    return String.valueOf(c);
  }

  /**
   * Returns the XML-DSIG DigestMethod algorithm URI of a digest.
   */

  public static String getDigestMethod(DigestOid digest) throws UnsupportedAlgorithmException
  {
    // Only MD5, SHA-1 and SHA-256 have a DigestMethod URI here; other digests throw.
    if(Oids.md5.equals(digest))
      return DigestMethod.MD5_URI;
    if(Oids.sha1.equals(digest))
      return DigestMethod.SHA1_URI;
    if(Oids.sha256.equals(digest))
      return DigestMethod.SHA256_URI;
    throw new UnsupportedAlgorithmException("XMLUtils.getDigestMethod(DigestOid) - The digest '" + digest + "' has no XML signature DigestMethod.");
  }
}
