/*
 * Wraps a csi-namespace CSIVersionNumber element whose only content is a text node holding the
 * version string. The public constructor writes that text. getInstance wraps an existing element
 * after checking its namespace and local name, and getVersionNumber reads the text back.
 */
package au.gov.briravik.clapi.packaging.xml.signature.properties;

import au.gov.briravik.clapi.packaging.xml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CSIVersionNumber extends XMLElement {

   public String getVersionNumber() {
       // Reads only the first child node's value, so the version text must be the element's first
       // child.
       return this.getElement().getFirstChild().getNodeValue();
   }

   public CSIVersionNumber(final Document document, final String csiVersion) {
       super(document, "CSIVersionNumber", "http://csi.business.gov.au/CSI/2004/04/csi");
       // A null version is rejected; any other text is appended exactly as given, with no trimming
       // or validation.
       if (csiVersion == null) {
           throw new IllegalArgumentException("CSIVersionNumber(Document, String) - The supplied String is null.");
       }
       this.getElement().appendChild(document.createTextNode(csiVersion));
   }

   private CSIVersionNumber(final Element element) {
       super(element);
   }

   public static CSIVersionNumber getInstance(final Element element) {
       if (element == null) {
           throw new IllegalArgumentException("CSIVersionNumber.getInstance(Element) - The supplied Element is null.");
       }
       final String nsURI = element.getNamespaceURI();
       // The namespace is tested for null first, so an element with no namespace fails the same
       // way as one with the wrong namespace.
       if ((nsURI == null) || !nsURI.equals("http://csi.business.gov.au/CSI/2004/04/csi")) {
           throw new IllegalArgumentException("CSIVersionNumber.getInstance(Element) - The supplied Element is not in the namespace 'http://csi.business.gov.au/CSI/2004/04/csi'.");
       }
       if (!element.getLocalName().equals("CSIVersionNumber")) {
           throw new IllegalArgumentException("CSIVersionNumber.getInstance(Element) - The supplied Element is not an CSIVersionNumber.");
       }
       return new CSIVersionNumber(element);
   }

}
