/*
 * Wraps a csi-namespace MimeType element holding one text node with a MIME type string;
 * CSIAttributes appends it as its last child. The constructor writes the text, getInstance checks
 * and wraps an existing element, and getMimeType reads the first child's value. The value is
 * stored as given, and nothing checks that it is a well-formed MIME type.
 */
package au.gov.briravik.clapi.packaging.xml.signature.properties;

import au.gov.briravik.clapi.packaging.xml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MimeType2 extends XMLElement {

   public String getMimeType() {
       return this.getElement().getFirstChild().getNodeValue();
   }

   public MimeType2(final Document document, final String mimeType) {
       super(document, "MimeType", "http://csi.business.gov.au/CSI/2004/04/csi");
       // Null is the only input that is rejected.
       if (mimeType == null) {
           throw new IllegalArgumentException("MimeType(Document, String) - The supplied String is null.");
       }
       this.getElement().appendChild(document.createTextNode(mimeType));
   }

   private MimeType2(final Element element) {
       super(element);
   }

   public static MimeType2 getInstance(final Element element) {
       if (element == null) {
           throw new IllegalArgumentException("MimeType.getInstance(Element) - The supplied Element is null.");
       }
       final String nsURI = element.getNamespaceURI();
       // The namespace is checked before the local name, and either failure raises
       // IllegalArgumentException.
       if ((nsURI == null) || !nsURI.equals("http://csi.business.gov.au/CSI/2004/04/csi")) {
           throw new IllegalArgumentException("MimeType.getInstance(Element) - The supplied Element is not in the namespace 'http://csi.business.gov.au/CSI/2004/04/csi'.");
       }
       if (!element.getLocalName().equals("MimeType")) {
           throw new IllegalArgumentException("MimeType.getInstance(Element) - The supplied Element is not an MimeType.");
       }
       return new MimeType2(element);
   }

}
