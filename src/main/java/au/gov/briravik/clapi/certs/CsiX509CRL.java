/*
 * Implements the JCA X509CRL on top of a CSI ASN.1 sequence of tbsCertList, signatureAlgorithm and
 * signatureValue, held in crlSequence. Decoding replaces that sequence, keeps the raw DER bytes in
 * encoded when the reader returns them, and decodes the sequence from them. The X509CRL getters
 * then read components by name or delegate to TbsCertList. The ASN1TaggedProvider methods forward
 * to the sequence, so the CRL can be embedded in, and coded with, other ASN.1 objects. Where the
 * raw bytes are kept, getEncoded and getTBSCertList serve them instead of re-encoding.
 */
package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.clapi.asn1.ASN1InputStream;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1OutputStream;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1TaggedProvider;
import au.gov.briravik.clapi.asn1.ASN1Visitor;
import au.gov.briravik.clapi.asn1.Asn1Tag;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 CRL decoded with the CSI ASN.1 classes:
 * CertificateList ::= SEQUENCE { tbsCertList TBSCertList,
 * signatureAlgorithm AlgorithmIdentifier, signatureValue BIT STRING }
 */
public final class CsiX509CRL extends X509CRL implements ASN1TaggedProvider {

	//
	// Instance constructors.
	//

	/**
	 * Constructs an empty CRL, ready to be decoded.
	 */
	public CsiX509CRL() {
		super();
		// The sequence is built before any decode so the getters and the forwarding methods always
		// have a sequence to delegate to.
		crlSequence = newCrlSequence();
	}

	/**
	 * Constructs a CRL by decoding it from the supplied stream.
	 * 
	 * @param in
	 *            The stream holding the encoded CRL.
	 * @exception CRLException
	 *                if the CRL cannot be decoded.
	 */
	public CsiX509CRL(InputStream in) throws CRLException {
		this();
		// The null check sits outside the try, so it surfaces as IllegalArgumentException rather
		// than being wrapped in CRLException.
		if (in == null) {
			throw new IllegalArgumentException("CsiX509CRL(InputStream) - The supplied InputStream is null.");
		}
		try {
			decode(in);
			// Decodes the whole sequence here, so decoding failures surface as CRLException from
			// this constructor.
			decodeFully();
		} catch (IOException e) {
			throw new CRLException("CsiX509CRL(InputStream) - " + e.getMessage());
		} catch (CoderException e) {
			throw new CRLException("CsiX509CRL(InputStream) - " + e.getMessage());
		} catch (RuntimeException e) {
			// Runtime failures are turned into CRLException too; toString keeps the exception
			// class even when the message is null.
			throw new CRLException("CsiX509CRL(InputStream) - " + e.toString());
		}
	}

	private static ASN1Sequence newCrlSequence() {
		// These component names are the keys the getters below look up, so renaming one here
		// breaks those lookups.
		ASN1Sequence sequence = new ASN1Sequence();
		sequence.addComponent(new TbsCertList(), "tbsCertList");
		sequence.addComponent(new AlgorithmIdentifier(), "signatureAlgorithm");
		sequence.addComponent(new ASN1BitString(), "signatureValue");
		return sequence;
	}

	//
	// ASN1TaggedProvider methods.
	//

	public Asn1Tag getTag() {
		return crlSequence.getTag();
	}

	public boolean getImplicitlyWrapped() {
		return crlSequence.getImplicitlyWrapped();
	}

	public void setImplicitlyWrapped(boolean value) {
		crlSequence.setImplicitlyWrapped(value);
	}

	public void decodeFully() throws IOException, CoderException {
		crlSequence.decodeFully();
	}

	public ASN1Interface getPrimitive() {
		return crlSequence.getPrimitive();
	}

	public ASN1Interface getHasATaggedInterface() {
		return crlSequence;
	}

	public int getUniqueID() {
		return crlSequence.getUniqueID();
	}

	public void accept(ASN1Visitor asn1visitor) throws IOException, CoderException {
		if (asn1visitor == null) {
			throw new IllegalArgumentException("CsiX509CRL.accept(ASN1Visitor) - The supplied ASN1Visitor is null.");
		}
		// The visitor receives this object, not the inner sequence.
		asn1visitor.visit(this);
	}

	public ASN1OutputStream encode(OutputStream output) throws IOException, CoderException {
		if (output == null) {
			throw new IllegalArgumentException("CsiX509CRL.encode(OutputStream) - The supplied OutputStream is null.");
		}
		// Encoding here always comes from the sequence, not from the kept bytes.
		return crlSequence.encode(output);
	}

	/**
	 * Decodes a CRL from the stream, replacing the current content. Only the
	 * bytes of the CRL are read from the stream.
	 */
	public ASN1InputStream decode(InputStream input) throws IOException, CoderException {
		if (input == null) {
			throw new IllegalArgumentException("CsiX509CRL.decode(InputStream) - The supplied InputStream is null.");
		}
		// A fresh sequence drops anything left from an earlier decode.
		crlSequence = newCrlSequence();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// encoded is reassigned on every call, so getEncoded and getTBSCertList use this decode's
		// bytes, or re-encode when it is null.
		encoded = CsiX509Certificate.readDerObject(input, header);
		if (encoded != null) {
			// With the whole object in hand, the sequence decodes from the held bytes rather than
			// from the caller's stream.
			return crlSequence.decode(new ByteArrayInputStream(encoded));
		}
		// An indefinite length (BER) encoding: decode straight from the stream.
		return crlSequence.decode(new SequenceInputStream(new ByteArrayInputStream(header.toByteArray()), input));
	}

	//
	// X509CRL methods.
	//

	public byte[] getEncoded() throws CRLException {
		if (encoded != null) {
			// Returns a copy, so callers cannot change the bytes later used for the signature
			// check.
			return encoded.clone();
		}
		try {
			// Without kept bytes, the CRL is re-encoded from the sequence.
			return crlSequence.encode().getBytes();
		} catch (IOException e) {
			throw new CRLException("CsiX509CRL.getEncoded() - " + e.getMessage());
		} catch (CoderException e) {
			throw new CRLException("CsiX509CRL.getEncoded() - " + e.getMessage());
		}
	}

	public byte[] getTBSCertList() throws CRLException {
		try {
			if (encoded != null) {
				// The kept bytes' first element is used so that the signature is checked over the
				// bytes as read, not over a re-encoding.
				return CsiX509Certificate.firstElement(encoded);
			}
			return getTbsCertList().encode().getBytes();
		} catch (IOException e) {
			throw new CRLException("CsiX509CRL.getTBSCertList() - " + e.getMessage());
		} catch (CoderException e) {
			throw new CRLException("CsiX509CRL.getTBSCertList() - " + e.getMessage());
		}
	}

	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		// A null provider is passed on to verifySignature.
		verify(key, (String) null);
	}

	public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		if (key == null) {
			throw new IllegalArgumentException("CsiX509CRL.verify(PublicKey, String) - The supplied PublicKey is null.");
		}
		// Checks the tbsCertList bytes against the signatureValue bytes with the algorithm name
		// derived from signatureAlgorithm; a false result becomes SignatureException.
		if (!CsiX509Certificate.verifySignature(getSigAlgName(), sigProvider, key, getTBSCertList(), getSignature())) {
			throw new SignatureException("CsiX509CRL.verify(PublicKey, String) - The CRL signature is not valid.");
		}
	}

	public int getVersion() {
		// Adds one to the number from TbsCertList, so a stored 1 is reported as version 2.
		return getTbsCertList().getVersion() + 1;
	}

	public Principal getIssuerDN() {
		return getTbsCertList().getIssuer();
	}

	public Date getThisUpdate() {
		return getTbsCertList().getThisUpdate();
	}

	public Date getNextUpdate() {
		return getTbsCertList().getNextUpdate();
	}

	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		return getTbsCertList().getRevokedCertificate(serialNumber);
	}

	/**
	 * Gets the revoked certificates whose revocation date is already past.
	 * 
	 * @return The entries, null if there are none.
	 */
	public Set getRevokedCertificates() {
		Set entries = getTbsCertList().getRevokedCertificates();
		// X509CRL returns null when there are no entries, so an empty set becomes null.
		return entries.isEmpty() ? null : entries;
	}

	public byte[] getSignature() {
		// Reads the bytes field of the BIT STRING found under the component name signatureValue.
		return ((ASN1BitString) crlSequence.getComponent("signatureValue")).bytes.getBytes();
	}

	public String getSigAlgName() {
		return CsiX509Certificate.getSigAlgName(getSignatureAlgorithm());
	}

	public String getSigAlgOID() {
		return getSignatureAlgorithm().getAlgorithmOID().getValue();
	}

	public byte[] getSigAlgParams() {
		return CsiX509Certificate.getSigAlgParams(getSignatureAlgorithm());
	}

	public boolean isRevoked(Certificate certificate) {
		// Anything other than an X509Certificate is reported as not revoked.
		if (!(certificate instanceof X509Certificate)) {
			return false;
		}
		X509Certificate x509Certificate = (X509Certificate) certificate;
		// Both the serial number and the issuer must match, so an entry with the same serial from
		// another issuer does not count.
		return getRevokedCertificate(x509Certificate.getSerialNumber()) != null
				&& x509Certificate.getIssuerX500Principal().equals(getIssuerX500Principal());
	}

	public boolean hasUnsupportedCriticalExtension() {
		return getTbsCertList().hasUnsupportedCriticalExtension();
	}

	public Set getCriticalExtensionOIDs() {
		return getTbsCertList().getCriticalExtensionOIDs();
	}

	public Set getNonCriticalExtensionOIDs() {
		return getTbsCertList().getNonCriticalExtensionOIDs();
	}

	/**
	 * Gets the value of a CRL extension: the contents of its extnValue OCTET
	 * STRING.
	 */
	public byte[] getExtensionValue(String oid) {
		return getTbsCertList().getExtensionValue(oid);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Built from the getters, so it shows the decoded fields rather than the kept bytes.
		sb.append("Version: " + getVersion() + "\n");
		sb.append("Issuer:  " + getIssuerDN() + "\n");
		sb.append("This Update: " + getThisUpdate() + "\n");
		sb.append("Next Update: " + getNextUpdate() + "\n");
		sb.append("Sig Alg: " + getSigAlgName() + "\n");
		return sb.toString();
	}

	//
	// Helpers.
	//

	private TbsCertList getTbsCertList() {
		// Casts the component named tbsCertList; newCrlSequence puts a TbsCertList there.
		return (TbsCertList) crlSequence.getComponent("tbsCertList");
	}

	private AlgorithmIdentifier getSignatureAlgorithm() {
		// Casts the component named signatureAlgorithm, an AlgorithmIdentifier from
		// newCrlSequence.
		return (AlgorithmIdentifier) crlSequence.getComponent("signatureAlgorithm");
	}

	//
	// Instance variables.
	//

	private ASN1Sequence crlSequence;

	/**
	 * The encoding the CRL was decoded from, null when it was decoded through
	 * an ASN.1 visitor.
	 */
	private byte[] encoded;
}
