/*
 * Stores a boolean flag as the text "True" or "False" inside a csi-namespace NonRepudiationSigning
 * element. The constructor writes the text from a boolean. getInstance wraps an existing element
 * after checking its names, and isNonRepudiationSigning turns the text back into a boolean.
 */
package au.gov.briravik.clapi.packaging.xml.signature.properties;

import au.gov.briravik.clapi.packaging.xml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NonRepudiationSigning extends XMLElement {

   public boolean isNonRepudiationSigning() {
       // The comparison is exact and case-sensitive: only "True" gives true, so text such as
       // "true" or "1" written by another producer reads as false.
       return this.getElement().getFirstChild().getNodeValue().equals("True");
   }

   public NonRepudiationSigning(final Document document, final boolean nonRepudiationSigning) {
       super(document, "NonRepudiationSigning", "http://csi.business.gov.au/CSI/2004/04/csi");
       // Writes the capitalised forms that the reader compares against, so a value reads back
       // unchanged.
       this.getElement().appendChild(document.createTextNode((nonRepudiationSigning) ? "True" : "False"));
   }

   private NonRepudiationSigning(final Element element) {
       super(element);
   }

   public static NonRepudiationSigning getInstance(final Element element) {
       if (element == null) {
           throw new IllegalArgumentException("NonRepudiationSigning.getInstance(Element) - The supplied Element is null.");
       }
       final String nsURI = element.getNamespaceURI();
       // A missing namespace is rejected before the comparison, in the same way as a wrong
       // namespace.
       if ((nsURI == null) || !nsURI.equals("http://csi.business.gov.au/CSI/2004/04/csi")) {
           throw new IllegalArgumentException("NonRepudiationSigning.getInstance(Element) - The supplied Element is not in the namespace 'http://csi.business.gov.au/CSI/2004/04/csi'.");
       }
       if (!element.getLocalName().equals("NonRepudiationSigning")) {
           throw new IllegalArgumentException("NonRepudiationSigning.getInstance(Element) - The supplied Element is not an NonRepudiationSigning.");
       }
       return new NonRepudiationSigning(element);
   }

}
