package au.gov.briravik.clapi.packaging.xml.signature;

import au.gov.briravik.clapi.crypto.MimeTyped;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.MimeType;

import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.Vector;

/**
 * Non repudiation parameters of an XML signature: the documents the SignedInfo digests (the data of the
 * References that retain it), to be shown to the signer before the signature is made.
 */
public final class MultiDocumentParameterSpec implements AlgorithmParameterSpec, MimeTyped
{
	private final MimeType mimeType;

	private final SignedInfo signedInfo;

	/**
	 * @param mimeType	MIME type of the documents
	 * @param signedInfo	the SignedInfo whose digest values have been generated
	 */
	public MultiDocumentParameterSpec(MimeType mimeType, SignedInfo signedInfo)
	{
		if (mimeType == null)
			throw new IllegalArgumentException("MultiDocumentParameterSpec(MimeType, SignedInfo) - The supplied MimeType is null.");

		if (signedInfo == null)
			throw new IllegalArgumentException("MultiDocumentParameterSpec(MimeType, SignedInfo) - The supplied SignedInfo is null.");

		this.mimeType = mimeType;
		this.signedInfo = signedInfo;
	}

	/**
	 * @see au.gov.briravik.clapi.crypto.MimeTyped#getMimeType()
	 */
	public MimeType getMimeType()
	{
		return mimeType;
	}

	/**
	 * Give back the data digested by the References that retain it, in Reference order.
	 *
	 * @return the documents being signed
	 */
	public ByteArray[] getDocuments()
	{
		// The list is rebuilt from the References on every call, so it shows whatever digest data
		// they hold at that moment.
		List documents = new Vector();

		try
		{
			for (int i = 0; i < signedInfo.getReferenceCount(); i++)
			{
				Reference ref = signedInfo.getReference(i);

				// References that do not retain their data, or have no data yet, are skipped. The
				// array can be shorter than the Reference count, and is empty before the digests
				// are generated.
				if (ref.retainDigest && ref.digestData != null)
					documents.add(ref.digestData);
			}
		}
		catch (XMLSignatureException e)
		{
			// The checked exception becomes unchecked because AlgorithmParameterSpec callers do
			// not expect it. Only its message is carried over.
			throw new IllegalStateException("MultiDocumentParameterSpec.getDocuments() - " + e.getMessage());
		}

		return (ByteArray[]) documents.toArray(new ByteArray[documents.size()]);
	}
}
