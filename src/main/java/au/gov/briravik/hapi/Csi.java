package au.gov.briravik.hapi;

import au.gov.briravik.common.utils.TriggerFlag;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Provides an interface for the production and consumption of digitally
 * signed and/or encrypted messages, with an action listener that is notified
 * of cancel events during each operation.
 * 
 *
 */
public final class Csi extends CsiEngine
{
	/**
	 * Using a given X509 certificate validator and package format,
	 * construct the CSI object for cryptographic functions as described in the
	 * methods of the CSI engine.
	 * 
	 * @param certValidator
	 *           Used to check validity of certificates
	 * @param packageFormat
	 *           Package format of the messages
	 */
	public Csi(CertificateValidator certValidator,
			PackageFormat packageFormat)
	{
		super(certValidator, packageFormat);
	}

	/**
	 * Replace a cancel listener which is notified of cancel events (e.g. mouse
	 * clicked on cancel button).
	 * 
	 * @param cancelListener
	 *           Replace cancel listener
	 */
	void setCancelListener(final ActionListener cancelListener)
	{
		// Passing null clears the engine's listener. Otherwise the ActionListener is wrapped in a
		// TriggerFlag whose trigger() sets the flag first, then notifies the listener with an
		// event whose source is the flag and whose command is "operation cancelled".
		if (cancelListener == null)
			super.setCancelListener(null);
		else
			super.setCancelListener(new TriggerFlag()
			{
				// Once set, the flag is never reset; each call to this method builds a fresh
				// wrapper.
				boolean m_triggered = false;

				public void trigger()
				{
					m_triggered = true;
					cancelListener.actionPerformed(new ActionEvent(this,
							ActionEvent.ACTION_FIRST, "operation cancelled"));
				}

				public boolean isTriggered()
				{
					return m_triggered;
				}
			});
	}

	/**
	 * Opens an OutputStream for writing the message to be signed for
	 * authentication.
	 * 
	 * @param outStream
	 *           Stream that data is to be written to (e.g. a file, TCP stream,
	 *           etc)
	 * @param certificatePassword
	 *           Password for user's certificate for signing operation
	 * @param actionListener
	 *           Action listener used to notify of cancel events
	 * @return A stream that must be written to with binary data which represents
	 *         the message.
	 */
	public OutputStream createSignForAuthenticationStream(OutputStream outStream,
			String certificatePassword, ActionListener actionListener)
			throws CancelledOperationException, CsiGeneralException
	{
		// Set up cancel listener for duration of operation as per the argument
		// passed in.
		setCancelListener(actionListener);
		// The listener is set on this object and is not cleared when the call returns. It stays
		// until the next of these methods replaces it, and operations running at the same time on
		// one instance share it.
		return createSignForAuthenticationStream(outStream, certificatePassword);
	}

	/**
	 * Opens a stream that verifies a signed message read from the given stream.
	 * 
	 * @param inStream
	 *           Stream that data is read from (e.g. a file, TCP stream, etc)
	 * @param actionListener
	 *           Action listener used to notify of cancel events
	 * @return A stream which can be read to obtain the message data
	 */
	public SignedMessageInputStream createVerifySignedMessageStream(
			InputStream inStream, ActionListener actionListener)
			throws CancelledOperationException, InvalidPackageException,
			CsiGeneralException
	{
		// Set up cancel listener for duration of operation as per the argument
		// passed in.
		setCancelListener(actionListener);
		// As above, this replaces whatever listener the previous operation left, and clears it
		// when null is passed.
		return createVerifySignedMessageStream(inStream);
	}

	/**
	 * Opens an OutputStream for writing a message to be encrypted for the given
	 * certificates.
	 * 
	 * @param outStream
	 *           Stream that data is to be written to (e.g. a file, TCP stream,
	 *           etc)
	 * @param encryptionCertificates
	 *           Encryption certificates acceptable to receive the message.
	 * @param actionListener
	 *           Action listener used to notify of cancel events
	 * @return Stream to which the plain text message to be encrypted is written.
	 */
	public OutputStream createEncryptMessageStream(OutputStream outStream,
			Collection encryptionCertificates, ActionListener actionListener)
			throws CancelledOperationException, CsiCertificateException,
			CsiGeneralException
	{
		// Set up cancel listener for duration of operation as per the argument
		// passed in.
		setCancelListener(actionListener);
		// The listener covers the whole engine call, including certificate checks made while the
		// stream is opened.
		return createEncryptMessageStream(outStream, encryptionCertificates);
	}

	/**
	 * Opens a stream that decrypts an encrypted message read from the given
	 * stream.
	 * 
	 * @param inStream
	 *           Stream that data is read from (e.g. a file, TCP stream, etc)
	 * @param actionListener
	 *           Action listener used to notify of cancel events
	 * @return Input stream to read message
	 */
	public InputStream createDecryptMessageStream(InputStream inStream,
			ActionListener actionListener) throws CancelledOperationException,
			InvalidPackageException, CsiGeneralException
	{
		// Set up cancel listener for duration of operation as per the argument
		// passed in.
		setCancelListener(actionListener);
		// Same listener handling as the other stream methods; the engine overload without the
		// listener does the work.
		return createDecryptMessageStream(inStream);
	}

	/**
	 * Opens an OutputStream for writing a message to be signed for
	 * authentication and encrypted for the given certificates.
	 * 
	 * @param outStream
	 *           Stream that data is to be written to (e.g. a file, TCP stream,
	 *           etc)
	 * @param certificatePassword
	 *           Password for user's certificate for signing operation
	 * @param encryptionCertificates
	 *           Encryption certificates acceptable to receive the message.
	 * @param actionListener
	 *           Action listener used to notify of cancel events
	 * @return Stream to which the plain text message to be signed and encrypted
	 *         is written.
	 */
	public OutputStream createSignForAuthenticationAndEncryptStream(
			OutputStream outStream, String certificatePassword,
			Collection encryptionCertificates, ActionListener actionListener)
			throws CancelledOperationException, CsiCertificateException,
			CsiGeneralException
	{
		// Set up cancel listener for duration of operation as per the argument
		// passed in.
		setCancelListener(actionListener);
		// Same listener handling; the three remaining arguments go to the engine overload
		// unchanged.
		return createSignForAuthenticationAndEncryptStream(outStream,
				certificatePassword, encryptionCertificates);
	}

	/**
	 * Opens a stream that decrypts and then verifies a signed message read from
	 * the given stream.
	 * 
	 * @param inStream
	 *           Stream that data is read from (e.g. a file, TCP stream, etc)
	 * @param actionListener
	 *           Action listener used to notify of cancel events
	 * @return Input stream to read message
	 */
	public SignedMessageInputStream createDecryptAndVerifySignedMessageStream(
			InputStream inStream, ActionListener actionListener)
			throws CancelledOperationException, InvalidPackageException,
			CsiGeneralException
	{
		// Set up cancel listener for duration of operation as per the argument
		// passed in.
		setCancelListener(actionListener);
		// Same listener handling; a listener from an earlier call is replaced, or cleared by null.
		return createDecryptAndVerifySignedMessageStream(inStream);
	}
}
