/*
 * Wraps an XML-DSig SignatureProperty element whose content is one arbitrary DOM node, with
 * optional Id and Target attributes. The public constructor builds it from a node and the
 * attribute values. getInstance wraps an existing element after checking its namespace and local
 * name.
 */
package au.gov.briravik.clapi.packaging.xml.signature.properties;

import au.gov.briravik.clapi.packaging.xml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignatureProperty extends XMLElement {

   /**
    * The node is appended directly. Under DOM rules it must belong to the same document or
    * appendChild throws a DOMException, and a node that already has a parent is moved.
    */
   public SignatureProperty(final Document document, final Node property, final String id, final String target) {
       super(document, "SignatureProperty", "http://www.w3.org/2000/09/xmldsig#");
       if (property == null) {
           throw new IllegalArgumentException("SignatureProperty(Document, Node, String) - The supplied Node is null.");
       }
       // The content node sits between two addReturn calls that use different indent strings.
       this.addReturn("    ");
       this.getElement().appendChild(property);
       this.addReturn("  ");
       // A null id or target leaves out that attribute entirely instead of writing an empty one.
       if (id != null) {
           this.setAttribute("Id", id);
       }
       if (target != null) {
           this.setAttribute("Target", target);
       }
   }

   private SignatureProperty(final Element element) {
       super(element);
   }

   public static SignatureProperty getInstance(final Element element) {
       if (element == null) {
           throw new IllegalArgumentException("SignatureProperty.getInstance(Element) - The supplied Element is null.");
       }
       if (!element.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")) {
           throw new IllegalArgumentException("SignatureProperty.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");
       }
       if (!element.getLocalName().equals("SignatureProperty")) {
           throw new IllegalArgumentException("SignatureProperty.getInstance(Element) - The supplied Element is not an SignatureProperty.");
       }
       return new SignatureProperty(element);
   }

}
