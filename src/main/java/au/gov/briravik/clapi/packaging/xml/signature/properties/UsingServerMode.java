/*
 * Stores the server-mode flag as the text "True" or "False" in a csi-namespace UsingServerMode
 * element, following the same pattern as NonRepudiationSigning. The constructor writes the text
 * from a boolean. getInstance wraps an existing element after checking its namespace and name, and
 * isUsingServerMode turns the text back into a boolean.
 */
package au.gov.briravik.clapi.packaging.xml.signature.properties;

import au.gov.briravik.clapi.packaging.xml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UsingServerMode extends XMLElement {

   public boolean isUsingServerMode() {
       // The match is exact and case-sensitive: "True" gives true, while "TRUE", "true" or any
       // other text gives false.
       return this.getElement().getFirstChild().getNodeValue().equals("True");
   }

   public UsingServerMode(final Document document, final boolean usingServerMode) {
       super(document, "UsingServerMode", "http://csi.business.gov.au/CSI/2004/04/csi");
       // Writes exactly the form the reader expects, so a constructed flag reads back as the same
       // boolean.
       this.getElement().appendChild(document.createTextNode((usingServerMode) ? "True" : "False"));
   }

   private UsingServerMode(final Element element) {
       super(element);
   }

   public static UsingServerMode getInstance(final Element element) {
       if (element == null) {
           throw new IllegalArgumentException("UsingServerMode.getInstance(Element) - The supplied Element is null.");
       }
       final String nsURI = element.getNamespaceURI();
       // A null namespace is rejected before the comparison, and a wrong local name is rejected
       // next, each with IllegalArgumentException.
       if ((nsURI == null) || !nsURI.equals("http://csi.business.gov.au/CSI/2004/04/csi")) {
           throw new IllegalArgumentException("UsingServerMode.getInstance(Element) - The supplied Element is not in the namespace 'http://csi.business.gov.au/CSI/2004/04/csi'.");
       }
       if (!element.getLocalName().equals("UsingServerMode")) {
           throw new IllegalArgumentException("UsingServerMode.getInstance(Element) - The supplied Element is not an UsingServerMode.");
       }
       return new UsingServerMode(element);
   }

}
