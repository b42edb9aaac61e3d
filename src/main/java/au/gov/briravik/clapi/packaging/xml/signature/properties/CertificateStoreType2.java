/*
 * Wraps a csi-namespace element named CertificateStoreType, a different name from the class, which
 * carries one text node holding the store type. The constructor appends the text. getInstance
 * checks the namespace and local name before wrapping an existing element, and
 * getCertificateStoreType returns the first child's value. The error messages name the element,
 * CertificateStoreType, rather than the class.
 */
package au.gov.briravik.clapi.packaging.xml.signature.properties;

import au.gov.briravik.clapi.packaging.xml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CertificateStoreType2 extends XMLElement {

   public String getCertificateStoreType() {
       // Returns the first child node's value, which is the text node the constructor appended.
       return this.getElement().getFirstChild().getNodeValue();
   }

   public CertificateStoreType2(final Document document, final String certificateStoreType) {
           super(document, "CertificateStoreType", "http://csi.business.gov.au/CSI/2004/04/csi");
           // Null is rejected, and any other string is stored exactly as given.
           if (certificateStoreType == null) {
               throw new IllegalArgumentException("CertificateStoreType(Document, String) - The supplied String is null.");
           }
           this.getElement().appendChild(document.createTextNode(certificateStoreType));
   }

   private CertificateStoreType2(final Element element) {
       super(element);
   }

   public static CertificateStoreType2 getInstance(final Element element) {
       if (element == null) {
           throw new IllegalArgumentException("CertificateStoreType.getInstance(Element) - The supplied Element is null.");
       }
       final String nsURI = element.getNamespaceURI();
       if ((nsURI == null) || !nsURI.equals("http://csi.business.gov.au/CSI/2004/04/csi")) {
           throw new IllegalArgumentException("CertificateStoreType.getInstance(Element) - The supplied Element is not in the namespace 'http://csi.business.gov.au/CSI/2004/04/csi'.");
       }
       if (!element.getLocalName().equals("CertificateStoreType")) {
           // Matching uses the element's local name, so any prefix is accepted as long as the
           // namespace matches.
           throw new IllegalArgumentException("CertificateStoreType.getInstance(Element) - The supplied Element is not an CertificateStoreType.");
       }
       return new CertificateStoreType2(element);
   }

}
