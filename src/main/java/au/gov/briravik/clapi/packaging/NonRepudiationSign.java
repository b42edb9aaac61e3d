package au.gov.briravik.clapi.packaging;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.UserCancelledSignatureException;
import au.gov.briravik.clapi.packaging.cms.full.SigningParameters;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;
import au.gov.briravik.clapi.packaging.cms.full.SignedData;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;
import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.XMLException;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignature;
import au.gov.briravik.clapi.packaging.xml.signature.c14n.Canonicalization20010315;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.MimeType;
import au.gov.briravik.common.UserCancelledIOException;
import au.gov.briravik.common.utils.base64.Base64OutputStream;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.hapi.PackageFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class provides the ability to sign data in such a way that it can be used
 * in processes requiring non-repudiation semantics.
 * <p>
 * Such signatures cannot be performed when the CSI is running in server mode.
 * The signing certificate must be capable of non-repudiation signing, and the
 * signature is marked as intended for non-repudiation.
 */
public class NonRepudiationSign {


	/**
	 * Performs a sign operation returning the signed contents in the
	 * requested format, using a plain text MimeType.
	 *
	 * @param certificate the CsiCertificate of the signing entity.
	 * @param toBeSigned  the content to sign.
	 * @param packageFormat PackageFormat to sign in (CMS, SMIME or XML).
	 * @return a ByteArray containing the signed contents. 
	 * @exception IllegalArgumentException if any of the parameters are invalid.
	 * @exception IOException if signing fails.
	 */
	public static ByteArray sign(CsiCertificate certificate, byte[] toBeSigned, PackageFormat packageFormat)
											throws IOException {
		return sign(certificate, toBeSigned, packageFormat, MimeType.PLAIN_TEXT);
	}

	/**
	 * Performs a sign operation returning the signed contents in the
	 * requested format.
	 *
	 * @param certificate the CsiCertificate of the signing entity.
	 * @param toBeSigned  the content to sign.
	 * @param packageFormat PackageFormat to sign in (CMS, SMIME or XML).
	 * @param mimeType the MimeType of the content being signed.
	 * @return a ByteArray containing the signed contents. 
	 * @exception IllegalArgumentException if any of the parameters are null,
	 *                           toBeSigned is an empty array, or the certificate
	 *                           cannot do non-repudiation signing.
	 * @exception IOException if signing fails.
	 */
	public static ByteArray sign(CsiCertificate certificate, byte[] toBeSigned, PackageFormat packageFormat, MimeType mimeType) throws IOException {
		if(certificate == null) {
			throw new IllegalArgumentException("NonRepudiationSign : CsiCertificate is null.");
		}
		// The capability check runs before the remaining null checks. An incapable certificate is
		// therefore reported even when other arguments are also null.
		if(!certificate.canDoNonRepudiationSigning()) {
			throw new IllegalArgumentException("NonRepudiationSign : CsiCertificate cannot do NonRepudiation signing.");
		}
		if(packageFormat == null) {
			throw new IllegalArgumentException("NonRepudiationSign : PackageFormat is null.");
		}
		if(toBeSigned == null) {
			throw new IllegalArgumentException("NonRepudiationSign : ByteArray is null.");
		}
		if(toBeSigned.length == 0) {
			throw new IllegalArgumentException("NonRepudiationSign : ByteArray is empty.");
		}
		if(mimeType == null) {
			throw new IllegalArgumentException("NonRepudiationSign: MimeType is null.");
		}
		// We cant sign for non-repudiation in server mode.
		if(CsiPreferences.getInstance().isServerModeEnabled()) {
			throw new UnsupportedOperationException("Cannot sign for non-repudiation when running the CSI in server mode.");
		}

		ByteArray regularSigned;
		
		// XML gets an enveloped XML signature. CMS, SMIME and any other format get a CMS signature
		// first, so an unrecognised format still does the full signing work before the final
		// throw.
		if(packageFormat.equals(PackageFormat.XML)) {
			regularSigned = doRegularXmlSignature(certificate, toBeSigned, mimeType);
		}else {
			regularSigned = doRegularCmsSignature(certificate, toBeSigned, mimeType);			
		}

		if(packageFormat.equals(PackageFormat.CMS)) {
			// We don't need to MIME here - just return it.
			return regularSigned;			
		}else if(packageFormat.equals(PackageFormat.SMIME)) {
			// Encode it
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StringBuffer mime = new StringBuffer();
			// Header lines end in CRLF, and the empty line written after them separates the
			// headers from the base64 body.
			mime.append("Content-Type: application/pkcs7-mime; smime-type=signed-data; name=smime.p7m\r\n");
			mime.append("Content-Transfer-Encoding: base64\r\n");
			mime.append("Content-Disposition: attachment; filename=smime.p7m\r\n");
			mime.append("\r\n");
			baos.write(mime.toString().getBytes());
			Base64OutputStream b64os = new Base64OutputStream(baos);
			b64os.write(regularSigned.getBytes());
			// Flush before reading baos so that any output still buffered in the base64 stream is
			// included in the returned bytes.
			b64os.flush();
			baos.flush();
			return new ByteArray(baos.toByteArray());						
		}else if(packageFormat.equals(PackageFormat.XML)) {
			// Must have already been a regular XML signature
			return regularSigned;
		}
		// Reached only for a format other than CMS, SMIME or XML, after signing has already run.
		throw new IllegalArgumentException("Unknown package format");
	}

	
	
	/**
	 * Builds a CMS signed-data structure marked for non-repudiation.
	 */
	private static ByteArray doRegularCmsSignature(CsiCertificate certificate, byte[] toBeSigned, MimeType mimeType) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			SigningParameters signingParameters = new SigningParameters(certificate);
			// Marks the signature as intended for non-repudiation, which is what this class
			// promises for every signature it makes.
			signingParameters.setNonRepudiationIsIntended(true);
			signingParameters.setMimeType(mimeType);
			
			final SignedData signedData = new SignedData( signingParameters );
			final ContentInfo contentInfo = new ContentInfo( Oids.signedData, signedData );
		
			// Use an ASN coder to write the structure to an output stream...
			OutputStream ao1 = contentInfo.encode(baos);
		
			// The content is written after encode has started the output and before finish signs
			// it. This order must be kept, or the signature will not cover the content.
			signedData.getOutputStream().write(toBeSigned);
		
			// and explicitly finish the contentInfo to sign it (this finishes the signedData once)...
			contentInfo.finish();
			ao1.flush();
		} catch (CertStoreException e) {
			// Checked CMS errors are mapped to packaging exceptions, keeping the original
			// exception as the cause.
			throw new PackagingException("Unexpected CertStoreException.", e);
		} catch (CoderException e) {
			throw new BadMessageFormatException("Unexpected CoderException.", e);
		}
		
		return new ByteArray(baos.toByteArray());
	}
	
	
	private static ByteArray doRegularXmlSignature(CsiCertificate certificate, byte[] toBeSigned, MimeType mimeType) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try{
			XMLElement sig = null;
			try {
				sig = XMLSignature.buildEnveloped(new ByteArray(toBeSigned), certificate, true, "CSISignature", mimeType);
			}catch (UserCancelledSignatureException e){
				// Translate to an IO exception.
				throw new UserCancelledIOException(e.getMessage(), e);
			}
			
			// Canonicalize the signature with comments.
			Canonicalization20010315 cm = new Canonicalization20010315("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
			// The canonical bytes, with comments kept, are exactly what this method returns.
			cm.canonicalize(sig.getElement(), baos);
		}catch (XMLException e){
			// Rethrown as an IOException that carries the XMLException text.
			throw new IOException("NonRepudiationSign.doRegularXmlSignature(CsiCertificate, byte[]) - " + e.toString());
		}
			
		return new ByteArray(baos.toByteArray());
	}

}
