/*
 * Builds an XML-DSig SignatureProperties element by appending the elements of the given
 * SignatureProperty wrappers. getInstance instead wraps an existing element after checking its
 * namespace and local name.
 */
package au.gov.briravik.clapi.packaging.xml.signature.properties;

import au.gov.briravik.clapi.packaging.xml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SignatureProperties extends XMLElement {

   public SignatureProperties(final Document document, final SignatureProperty[] properties) {
       super(document, "SignatureProperties", "http://www.w3.org/2000/09/xmldsig#");
       if (properties == null) {
           throw new IllegalArgumentException("SignatureProperties(Document, SignatureProperty[]) - The supplied SignatureProperty[] is null.");
       }
       // Each property's element is appended in array order, with addReturn("  ") before it and
       // addReturn(null) once after the loop. An empty array is accepted and gives an element with
       // no property children. DOM appendChild moves a node that already has a parent, so a
       // property element placed elsewhere ends up here.
       final Element element = this.getElement();
       for (int i=0; i<properties.length; i++) {
           this.addReturn("  ");
           element.appendChild(properties[i].getElement());
       }
       this.addReturn(null);
   }

   private SignatureProperties(final Element element) {
       super(element);
   }

   public static SignatureProperties getInstance(final Element element) {
       if (element == null) {
           throw new IllegalArgumentException("SignatureProperties.getInstance(Element) - The supplied Element is null.");
       }
       // Only SignatureProperties in the XML-DSig namespace is accepted; anything else raises
       // IllegalArgumentException.
       if (!element.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")) {
           throw new IllegalArgumentException("SignatureProperties.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");
       }
       if (!element.getLocalName().equals("SignatureProperties")) {
           throw new IllegalArgumentException("SignatureProperties.getInstance(Element) - The supplied Element is not an SignatureProperties.");
       }
       return new SignatureProperties(element);
   }

}
