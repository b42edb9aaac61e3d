/*
 * Builds and reads a CSIAttributes element in the csi namespace, which groups five child elements:
 * the non-repudiation flag, the CSI version, the server-mode flag, the certificate store type and
 * the MIME type. buildInstance turns plain values into the five child wrappers and passes them to
 * the public constructor, which appends them in that fixed order. getInstance wraps an existing
 * element after checking its namespace and name. Each getter looks up its child by local name and
 * namespace and hands it to that child class's getInstance and reader, returning false or null
 * when the child is absent.
 */
package au.gov.briravik.clapi.packaging.xml.signature.properties;

import au.gov.briravik.clapi.packaging.xml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class CSIAttributes extends XMLElement {

   /**
    * An absent element reads as false, so to callers a missing flag looks the same as an explicit
    * "False".
    */
   public boolean isNonRepudiationSigning() {
       final Element element = this.findChild("NonRepudiationSigning", "http://csi.business.gov.au/CSI/2004/04/csi");
       return (element != null) ? NonRepudiationSigning.getInstance(element).isNonRepudiationSigning() : false;
   }

   /**
    * Returns null when there is no CSIVersionNumber child; otherwise it returns that child's first
    * text node.
    */
   public String getCSIVersionNumber() {
       final Element element = this.findChild("CSIVersionNumber", "http://csi.business.gov.au/CSI/2004/04/csi");
       return (element != null) ? CSIVersionNumber.getInstance(element).getVersionNumber() : null;
   }

   /**
    * Uses the same fallback as isNonRepudiationSigning: an absent child means false.
    */
   public boolean isUsingServerMode() {
       final Element element = this.findChild("UsingServerMode", "http://csi.business.gov.au/CSI/2004/04/csi");
       return (element != null) ? UsingServerMode.getInstance(element).isUsingServerMode() : false;
   }

   /**
    * The child element is named CertificateStoreType but is read through CertificateStoreType2,
    * whose getInstance checks for that local name.
    */
   public String getCertificateStoreType() {
       final Element element = this.findChild("CertificateStoreType", "http://csi.business.gov.au/CSI/2004/04/csi");
       return (element != null) ? CertificateStoreType2.getInstance(element).getCertificateStoreType() : null;
   }

   /**
    * The MimeType child is likewise read through MimeType2, and the result is null when the child
    * is absent.
    */
   public String getMimeType() {
       final Element element = this.findChild("MimeType", "http://csi.business.gov.au/CSI/2004/04/csi");
       return (element != null) ? MimeType2.getInstance(element).getMimeType() : null;
   }

   /**
    * All five children are required, and each null check throws IllegalArgumentException before
    * any child is appended.
    */
   public CSIAttributes(final Document document, final NonRepudiationSigning nrSigning, final CSIVersionNumber csiVersionNo, final UsingServerMode usingServerMode, final CertificateStoreType2 certStoreType, final MimeType2 mimeType) {
       super(document, "CSIAttributes", "http://csi.business.gov.au/CSI/2004/04/csi");
       if (nrSigning == null) {
          throw new IllegalArgumentException("CSIAttributes(Document, NonRepudiationSigning, CSIVersionNumber, UsingServerMode, CertificateStoreType, MimeType, String) - The supplied NonRepudiationSigning is null.");
       }
       if (csiVersionNo == null) {
           throw new IllegalArgumentException("CSIAttributes(Document, NonRepudiationSigning, CSIVersionNumber, UsingServerMode, CertificateStoreType, MimeType, String) - The supplied CSIVersionNumber is null.");
       }
       if (usingServerMode == null) {
           throw new IllegalArgumentException("CSIAttributes(Document, NonRepudiationSigning, CSIVersionNumber, UsingServerMode, CertificateStoreType, MimeType, String) - The supplied UsingServerMode is null.");
       }
       if (certStoreType == null) {
           throw new IllegalArgumentException("CSIAttributes(Document, NonRepudiationSigning, CSIVersionNumber, UsingServerMode, CertificateStoreType, MimeType, String) - The supplied CertificateStoreType is null.");
       }
       if (mimeType == null) {
           throw new IllegalArgumentException("CSIAttributes(Document, NonRepudiationSigning, CSIVersionNumber, UsingServerMode, CertificateStoreType, MimeType, String) - The supplied MimeType is null.");
       }
       // Children go in a fixed order with addReturn calls between them: the longer indent string
       // before each child and a shorter one after the last. The getters search by name, so
       // reading does not depend on this order.
       this.addReturn("      ");
       this.addChild(nrSigning);
       this.addReturn("      ");
       this.addChild(csiVersionNo);
       this.addReturn("      ");
       this.addChild(usingServerMode);
       this.addReturn("      ");
       this.addChild(certStoreType);
       this.addReturn("      ");
       this.addChild(mimeType);
       this.addReturn("    ");
   }

   /**
    * Wraps an element that getInstance has already checked; no children are checked here.
    */
   private CSIAttributes(final Element element) {
       super(element);
   }

   /**
    * Only the object arguments are checked here, since the two booleans cannot be null. The child
    * constructors check the strings again and throw the same exception type. For example,
    * buildInstance(doc, true, v, false, s, m) gives flag children whose text is "True" and
    * "False".
    */
   public static CSIAttributes buildInstance(final Document document, final boolean nonRepudiationSigning, final String csiVersion, final boolean usingServerMode, final String certificateStoreType, final String mimeType) {
       if (document == null) {
           throw new IllegalArgumentException("CSIAttributes.buildInstance(Document, boolean, String, boolean, String, String, String) - The supplied document is null.");
       }
       if (csiVersion == null) {
           throw new IllegalArgumentException("CSIAttributes.buildInstance(Document, boolean, String, boolean, String, String, String) - The supplied csiVersion is null.");
       }
       if (certificateStoreType == null) {
           throw new IllegalArgumentException("CSIAttributes.buildInstance(Document, boolean, String, boolean, String, String, String) - The supplied certificateStoreType is null.");
       }
       if (mimeType == null) {
           throw new IllegalArgumentException("CSIAttributes.buildInstance(Document, boolean, String, boolean, String, String, String) - The supplied mimeType is null.");
       }
       return new CSIAttributes(
         document,
         new NonRepudiationSigning(document, nonRepudiationSigning),
         new CSIVersionNumber(document, csiVersion),
         new UsingServerMode(document, usingServerMode),
         new CertificateStoreType2(document, certificateStoreType),
         new MimeType2(document, mimeType)
       );
   }

   public static CSIAttributes getInstance(final Element element) {
       if (element == null) {
           throw new IllegalArgumentException("CSIAttributes.getInstance(Element) - The supplied Element is null.");
       }
       final String nsURI = element.getNamespaceURI();
       // The namespace URI is tested for null before the comparison, so an element with no
       // namespace is rejected with IllegalArgumentException like any other mismatch.
       if ((nsURI == null) || !nsURI.equals("http://csi.business.gov.au/CSI/2004/04/csi")) {
           throw new IllegalArgumentException("CSIAttributes.getInstance(Element) - The supplied Element is not in the namespace 'http://csi.business.gov.au/CSI/2004/04/csi'.");
       }
       if (!element.getLocalName().equals("CSIAttributes")) {
           throw new IllegalArgumentException("CSIAttributes.getInstance(Element) - The supplied Element is not a CSIAttributes.");
       }
       return new CSIAttributes(element);
   }

}
