package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.clapi.asn1.ASN1InputStream;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1Object;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1OutputStream;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1TaggedProvider;
import au.gov.briravik.clapi.asn1.ASN1Visitor;
import au.gov.briravik.clapi.asn1.Asn1Tag;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.extensions.ExtendedKeyUsage;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.ExtensionOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Logs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An X.509 certificate decoded with the CSI ASN.1 classes:
 *
 * <pre>
 * Certificate  ::=  SEQUENCE  {
 *      tbsCertificate       TBSCertificate,
 *      signatureAlgorithm   AlgorithmIdentifier,
 *      signatureValue       BIT STRING  }
 * </pre>
 *
 * The encoding a certificate is decoded from is kept, so that
 * <code>getEncoded()</code> and <code>getTBSCertificate()</code> return the
 * signed bytes unchanged.
 */
public final class CsiX509Certificate extends X509Certificate implements ASN1TaggedProvider {

	//
	// Instance constructors.
	//

	/**
	 * Constructs an empty certificate, ready to be decoded.
	 */
	public CsiX509Certificate() {
		super();
		// certSequence is never null: every getter reads its components from it, even before
		// anything is decoded.
		certSequence = newCertificateSequence();
	}

	/**
	 * Constructs a certificate by decoding it from the supplied stream.
	 * 
	 * @param in
	 *            The stream holding the encoded certificate.
	 * @exception CertificateEncodingException
	 *                if the certificate cannot be decoded.
	 */
	public CsiX509Certificate(InputStream in) throws CertificateEncodingException {
		this();
		if (in == null) {
			throw new IllegalArgumentException("CsiX509Certificate(InputStream) - The supplied InputStream is null.");
		}
		try {
			// decode reads exactly one certificate from the stream, and decodeFully runs before
			// the constructor returns, so its failures surface here as
			// CertificateEncodingException.
			decode(in);
			decodeFully();
		} catch (IOException e) {
			throw new CertificateEncodingException("CsiX509Certificate(InputStream) - " + e.getMessage());
		} catch (CoderException e) {
			throw new CertificateEncodingException("CsiX509Certificate(InputStream) - " + e.getMessage());
		} catch (RuntimeException e) {
			// Runtime failures such as a failed cast are mapped too, so callers see only the
			// declared exception; toString keeps the exception class when the message is null.
			throw new CertificateEncodingException("CsiX509Certificate(InputStream) - " + e.toString());
		}
	}

	private static ASN1Sequence newCertificateSequence() {
		ASN1Sequence sequence = new ASN1Sequence();
		sequence.addComponent(new TbsCertificate(), "tbsCertificate");
		sequence.addComponent(new AlgorithmIdentifier(), "signatureAlgorithm");
		sequence.addComponent(new ASN1BitString(), "signatureValue");
		return sequence;
	}

	//
	// ASN1TaggedProvider methods.
	//

	public Asn1Tag getTag() {
		return certSequence.getTag();
	}

	public boolean getImplicitlyWrapped() {
		return certSequence.getImplicitlyWrapped();
	}

	public void setImplicitlyWrapped(boolean value) {
		certSequence.setImplicitlyWrapped(value);
	}

	public void decodeFully() throws IOException, CoderException {
		certSequence.decodeFully();
	}

	public ASN1Interface getPrimitive() {
		return certSequence.getPrimitive();
	}

	public ASN1Interface getHasATaggedInterface() {
		return certSequence;
	}

	public int getUniqueID() {
		return certSequence.getUniqueID();
	}

	public void accept(ASN1Visitor asn1visitor) throws IOException, CoderException {
		if (asn1visitor == null) {
			throw new IllegalArgumentException("CsiX509Certificate.accept(ASN1Visitor) - The supplied ASN1Visitor is null.");
		}
		asn1visitor.visit(this);
	}

	public ASN1OutputStream encode(OutputStream output) throws IOException, CoderException {
		if (output == null) {
			throw new IllegalArgumentException("CsiX509Certificate.encode(OutputStream) - The supplied OutputStream is null.");
		}
		return certSequence.encode(output);
	}

	/**
	 * Decodes a certificate from the stream, replacing the current content.
	 * Only the bytes of the certificate are read from the stream.
	 */
	public ASN1InputStream decode(InputStream input) throws IOException, CoderException {
		if (input == null) {
			throw new IllegalArgumentException("CsiX509Certificate.decode(InputStream) - The supplied InputStream is null.");
		}
		// A fresh sequence is built on every decode, so nothing from an earlier decode survives.
		certSequence = newCertificateSequence();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// encoded is overwritten on every decode; it stays null for an indefinite length encoding,
		// and getEncoded and getTBSCertificate then re-encode instead.
		encoded = readDerObject(input, header);
		if (encoded != null) {
			// Decoding from the captured copy leaves the caller's stream positioned just after
			// this certificate.
			return certSequence.decode(new ByteArrayInputStream(encoded));
		}
		// An indefinite length (BER) encoding: decode straight from the stream.
		return certSequence.decode(new SequenceInputStream(new ByteArrayInputStream(header.toByteArray()), input));
	}

	//
	// X509Certificate methods.
	//

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidity(new Date());
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		getTbsCertificate().checkValidity(date);
	}

	public int getVersion() {
		// The version field is zero-based: a v3 certificate stores 2 and reports 3.
		return getTbsCertificate().getVersion() + 1;
	}

	public BigInteger getSerialNumber() {
		return getTbsCertificate().getSerialNumber();
	}

	public Principal getIssuerDN() {
		return getTbsCertificate().getIssuer();
	}

	public Principal getSubjectDN() {
		return getTbsCertificate().getSubject();
	}

	public Date getNotBefore() {
		return getTbsCertificate().getNotBefore();
	}

	public Date getNotAfter() {
		return getTbsCertificate().getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		try {
			if (encoded != null) {
				// Sliced from the received bytes, so the signature is checked over exactly what
				// was signed, even where a re-encoding would differ.
				return firstElement(encoded);
			}
			return getTbsCertificate().encode().getBytes();
		} catch (IOException e) {
			throw new CertificateEncodingException("CsiX509Certificate.getTBSCertificate() - " + e.getMessage());
		} catch (CoderException e) {
			throw new CertificateEncodingException("CsiX509Certificate.getTBSCertificate() - " + e.getMessage());
		}
	}

	public byte[] getSignature() {
		return ((ASN1BitString) certSequence.getComponent("signatureValue")).bytes.getBytes();
	}

	public String getSigAlgName() {
		return getSigAlgName(getSignatureAlgorithm());
	}

	public String getSigAlgOID() {
		return getSignatureAlgorithm().getAlgorithmOID().getValue();
	}

	public byte[] getSigAlgParams() {
		return getSigAlgParams(getSignatureAlgorithm());
	}

	public boolean[] getIssuerUniqueID() {
		return getTbsCertificate().getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return getTbsCertificate().getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return getTbsCertificate().getKeyUsage();
	}

	public int getBasicConstraints() {
		return getTbsCertificate().getBasicConstraints();
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		if (encoded != null) {
			// A copy, so callers cannot change the kept encoding.
			return encoded.clone();
		}
		try {
			return certSequence.encode().getBytes();
		} catch (IOException e) {
			throw new CertificateEncodingException("CsiX509Certificate.getEncoded() - " + e.getMessage());
		} catch (CoderException e) {
			throw new CertificateEncodingException("CsiX509Certificate.getEncoded() - " + e.getMessage());
		}
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		verify(key, (String) null);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		if (key == null) {
			throw new IllegalArgumentException("CsiX509Certificate.verify(PublicKey, String) - The supplied PublicKey is null.");
		}
		// The algorithm name may be a dotted OID when there is no JCA name; it is passed to
		// Signature.getInstance as it stands.
		if (!verifySignature(getSigAlgName(), sigProvider, key, getTBSCertificate(), getSignature())) {
			throw new SignatureException("CsiX509Certificate.verify(PublicKey, String) - The certificate signature is not valid.");
		}
	}

	public PublicKey getPublicKey() {
		try {
			return getTbsCertificate().getPublicKey();
		} catch (CertificateException e) {
			Logs.log(CsiLogCategory.CERTIFICATES, "CsiX509Certificate.getPublicKey() - The public key cannot be read.", e);
			// getPublicKey declares no checked exception, so a key that cannot be read is logged
			// and null is returned.
			return null;
		}
	}

	public boolean hasUnsupportedCriticalExtension() {
		return getTbsCertificate().hasUnsupportedCriticalExtension();
	}

	public Set getCriticalExtensionOIDs() {
		return getTbsCertificate().getCriticalExtensionOIDs();
	}

	public Set getNonCriticalExtensionOIDs() {
		return getTbsCertificate().getNonCriticalExtensionOIDs();
	}

	/**
	 * Gets the value of an extension. Unlike the JCA convention, the bytes
	 * returned are the contents of the extnValue OCTET STRING (the encoded
	 * extension value itself), which is what the extension classes decode.
	 * 
	 * @param oid
	 *            The extension OID.
	 * @return The encoded extension value, null if absent.
	 */
	public byte[] getExtensionValue(String oid) {
		if (oid == null) {
			throw new IllegalArgumentException("CsiX509Certificate.getExtensionValue(String) - The supplied String is null.");
		}
		return getTbsCertificate().getExtensionValue(new ExtensionOid(oid));
	}

	/**
	 * Gets the extended key usage OIDs. Overridden because the JDK's default
	 * expects the JCA form of <code>getExtensionValue</code>.
	 */
	public List getExtendedKeyUsage() throws CertificateParsingException {
		// The value is already the extnValue contents, so ExtendedKeyUsage decodes it directly
		// with no OCTET STRING to unwrap.
		byte[] value = getExtensionValue(Oids.extendedKeyUsage.getValue());
		if (value == null) {
			// An absent extension gives null, not an empty list.
			return null;
		}
		try {
			List purposes = new ArrayList();
			for (Iterator i = new ExtendedKeyUsage(new ByteArray(value)).iterator(); i.hasNext();) {
				purposes.add(((ASN1ObjectIdentifier) i.next()).oid.getValue());
			}
			return Collections.unmodifiableList(purposes);
		} catch (CertificateException e) {
			throw new CertificateParsingException("CsiX509Certificate.getExtendedKeyUsage() - " + e.getMessage());
		}
	}

	public String toString() {
		return getTbsCertificate().toString() + "Sig Alg: " + getSigAlgName() + "\n";
	}

	//
	// Helpers.
	//

	private TbsCertificate getTbsCertificate() {
		return (TbsCertificate) certSequence.getComponent("tbsCertificate");
	}

	private AlgorithmIdentifier getSignatureAlgorithm() {
		return (AlgorithmIdentifier) certSequence.getComponent("signatureAlgorithm");
	}

	/**
	 * Answers the JCA name of a signature algorithm, or its OID when there is
	 * no JCA name.
	 */
	static String getSigAlgName(AlgorithmIdentifier algorithm) {
		String name = algorithm.getAlgorithmName();
		// Falls back to the dotted OID when the algorithm has no JCA name.
		return name != null ? name : algorithm.getAlgorithmOID().getValue();
	}

	/**
	 * Answers the encoded parameters of a signature algorithm, null when they
	 * are absent or NULL.
	 */
	static byte[] getSigAlgParams(AlgorithmIdentifier algorithm) {
		Optional parameters = (Optional) algorithm.getComponent("parameters");
		if (!parameters.exists) {
			return null;
		}
		try {
			byte[] encoding = ((ASN1Object) parameters.getPrimitive()).encode().getBytes();
			// NULL parameters count as absent
			return encoding.length == 2 && encoding[0] == 0x05 && encoding[1] == 0 ? null : encoding;
		} catch (Exception e) {
			Logs.log(CsiLogCategory.CERTIFICATES, "The signature algorithm parameters cannot be encoded.", e);
			return null;
		}
	}

	/**
	 * Checks a signature over the supplied data.
	 */
	static boolean verifySignature(String algorithm, String sigProvider, PublicKey key, byte[] data, byte[] signature)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
		// A null provider lets JCA pick the first installed provider that supports the algorithm.
		Signature verifier = sigProvider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm,
				sigProvider);
		verifier.initVerify(key);
		verifier.update(data);
		return verifier.verify(signature);
	}

	/**
	 * Reads one DER object (tag, length and contents) from the stream. For an
	 * indefinite length encoding nothing more than the header is read, the
	 * header octets are left in <code>header</code> and null is returned.
	 */
	static byte[] readDerObject(InputStream in, ByteArrayOutputStream header) throws IOException {
		// Low five tag bits all set mean the high tag number form: more tag octets follow, the
		// last with its top bit clear.
		int b = readByte(in, header);
		if ((b & 0x1F) == 0x1F) {
			do {
				b = readByte(in, header);
			} while ((b & 0x80) != 0);
		}
		// The first length octet: 0x80 is indefinite, below 0x80 is the length itself.
		b = readByte(in, header);
		int length = b;
		if (b == 0x80) {
			return null;
		}
		// Long form: the low 7 bits count the length octets, e.g. 82 01 F4 gives 500.
		if (b > 0x80) {
			int count = b & 0x7F;
			// At most 4 length octets are accepted so the length fits an int.
			if (count > 4) {
				throw new IOException("CsiX509Certificate.readDerObject(InputStream) - The length is too large.");
			}
			length = 0;
			for (int i = 0; i < count; i++) {
				length = (length << 8) | readByte(in, header);
			}
			// Four octets with a leading octet of 0x80 or more overflow into a negative int, e.g.
			// 84 80 00 00 00.
			if (length < 0) {
				throw new IOException("CsiX509Certificate.readDerObject(InputStream) - The length is too large.");
			}
		}
		// readNBytes grows its buffer as data arrives, so a false length allocates nothing up front
		byte[] contents = in.readNBytes(length);
		if (contents.length < length) {
			throw new EOFException("CsiX509Certificate.readDerObject(InputStream) - Unexpected end of stream.");
		}
		// header now holds the whole object: tag, length and contents.
		header.write(contents, 0, length);
		return header.toByteArray();
	}

	/**
	 * Every octet read is also recorded in header, so it can be replayed or returned as part of
	 * the encoding.
	 */
	private static int readByte(InputStream in, ByteArrayOutputStream header) throws IOException {
		int b = in.read();
		if (b == -1) {
			throw new EOFException("CsiX509Certificate.readDerObject(InputStream) - Unexpected end of stream.");
		}
		header.write(b);
		return b;
	}

	/**
	 * Answers the first element inside a DER encoded SEQUENCE.
	 */
	static byte[] firstElement(byte[] sequence) throws IOException {
		try {
			// The outer header length is where the SEQUENCE contents, and so its first element,
			// begin.
			int start = readHeader(sequence, 0)[0];
			int[] header = readHeader(sequence, start);
			// The element spans its own header plus its contents.
			byte[] element = new byte[header[0] + header[1]];
			System.arraycopy(sequence, start, element, 0, element.length);
			return element;
		} catch (IndexOutOfBoundsException e) {
			throw new IOException("CsiX509Certificate.firstElement(byte[]) - The encoding is truncated.");
		}
	}

	/**
	 * Answers the length of the header (tag and length octets) and the length
	 * of the contents of the DER object at the offset.
	 */
	private static int[] readHeader(byte[] der, int offset) throws IOException {
		int i = offset + 1;
		if ((der[offset] & 0x1F) == 0x1F) {
			while ((der[i++] & 0x80) != 0) {
				// skip the tag number octets
			}
		}
		// Masked because Java bytes are signed.
		int length = der[i++] & 0xFF;
		if (length == 0x80) {
			throw new IOException("CsiX509Certificate.readHeader(byte[], int) - Indefinite length encoding.");
		}
		if (length > 0x80) {
			int count = length & 0x7F;
			length = 0;
			while (count-- > 0) {
				length = (length << 8) | (der[i++] & 0xFF);
			}
		}
		// Header length and contents length, e.g. 30 82 01 F4 gives {4, 500}.
		return new int[] { i - offset, length };
	}

	//
	// Instance variables.
	//

	private ASN1Sequence certSequence;

	/**
	 * The encoding the certificate was decoded from, null when it was built
	 * or decoded through an ASN.1 visitor.
	 */
	private byte[] encoded;
}
