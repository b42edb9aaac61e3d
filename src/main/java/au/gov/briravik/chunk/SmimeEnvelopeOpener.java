package au.gov.briravik.chunk;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.packaging.smime.EnvelopedSMimeInputStream;
import au.gov.briravik.clapi.packaging.smime.SMimeHeaders;
import au.gov.briravik.common.utils.Logs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * SmimeEnvelopeOpener is a class used to decrypt SMIME messages incrementally.
 * Data passed to update() is written into a pipe which a background thread
 * reads and decrypts; each call returns the plaintext produced so far.
 * finish() closes the pipe, waits for the thread and returns the rest.
 */
public final class SmimeEnvelopeOpener {
	private PipedOutputStream out;
	private ByteArrayOutputStream smimeOut;
	private EnvelopedSMimeInputStream smimeIn;	
	private Thread otherEnd;
	private DecryptionStatus status = null;
	private final Object lock = new Object();
	private volatile Exception failure = null;

	/**
	 * Must be called before update or finish, because it creates the pipe they write to and starts
	 * the decrypting thread.
	 */
	public void start() throws IOException {
		out = new PipedOutputStream();
		otherEnd = new Thread(new Runnable() {//NOPMD
			public final PipedInputStream pipedIn;
			public SMimeHeaders headers;

			{
				// Runs on the calling thread before the worker starts, so smimeOut and the pipe
				// connection exist once start returns.
				smimeOut = new ByteArrayOutputStream();
				pipedIn = new PipedInputStream(out);
			}

			public void run() {
				try {
					headers = new SMimeHeaders(pipedIn);
					smimeIn = new EnvelopedSMimeInputStream(headers, pipedIn,CertificateStore.getInstance().getAllConfidentialityCertificates());
					
					byte buf[] = new byte[1024];
					int len;
					
					while ((len = smimeIn.read(buf)) != -1) {
						// These writes and the drains in update and finish share lock, so no
						// plaintext byte is lost or returned twice.
						synchronized (lock) {
							smimeOut.write(buf, 0, len);
						}
					}
					smimeIn.close();
				} catch (Exception e) {
					// Recorded so that finish can rethrow it; update does not check it.
					failure = e;
					Logs.log(CsiLogCategory.ERROR,"SmimeDecryptThread exception: "
							+ e.getMessage());
				} finally {
					try {
						synchronized (lock) {
							smimeOut.close();
						}
					} catch (IOException e1) {
						System.out.println("IO Exception in SmimeEnvelopeOpener");
						e1.printStackTrace();
					}
				}
			}
		});
		otherEnd.start();
	}

	public DecryptionResponse update(Chunk input) throws IOException {
		if (input == null) {
			throw(new IllegalArgumentException("SmimeEnvelopeOpener.update(Chunk): Chunk is null."));
		}

		byte in[] = input.getData();
		
		if (in != null && in.length > 0) {
			// A write to a piped stream blocks while the pipe buffer is full, until the worker
			// reads, so a large chunk waits on decryption progress.
			out.write(in);
		}

		// This local array shadows the pipe field for the rest of the method.
		byte out[];
		
		synchronized (lock) {
			// Take whatever plaintext the decrypting thread has produced so far.
			out = smimeOut.toByteArray();
			// Reset after copying, so each decrypted byte is returned by exactly one call.
			smimeOut.reset();
		}
		return buildResponse(input.getId(), out);
	}

	public DecryptionResponse finish() throws IOException {
		// Signal to smimeDecrypt that there is no more data to be
		// processed.
		out.flush();
		// Closing the pipe gives the worker end-of-stream, which ends its read loop.
		out.close();

		// Wait for all remaining data to be consumed
		while (otherEnd.isAlive()) {
			// Spins until the worker thread has ended; only then is all the plaintext in smimeOut.
			;
		}

		// Checked only after the worker has ended, so an error it hit surfaces here.
		if (failure != null) {
			throw new IOException("SMIME decryption failed: " + failure.getMessage(), failure);
		}

		byte[] output;
		synchronized (lock) {
			output = smimeOut.toByteArray();
			smimeOut.reset();
		}

		// Id -1 marks the final chunk, which has no input chunk of its own.
		return buildResponse(-1, output);
	}

	// if output is non-empty, then set the decryption status if it
	// hasn't already been done.
	// output may be non-null even if the input is null if the smimeDecrypt
	// thread catches up on finish() being called
	private DecryptionResponse buildResponse(long id, byte[] output) {
		DecryptionResponse response = new DecryptionResponse(new Chunk(id,output));
		
		if (output != null && output.length > 0) {
			// The status is built once, from the first non-empty output, when smimeIn knows its
			// algorithm and decrypting certificate. Later responses share it, and empty outputs
			// carry a null status.
			if (status == null) {
				EncryptionAlgorithm alg = new EncryptionAlgorithm(smimeIn.getEncryptionAlgorithm().getAlgorithmName());
				status = new DecryptionStatus(smimeIn.getDecryptingCertificate(),alg);
			}
			response.setStatus(status);
		}
		return response;
	}
}
