package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.certs.extensions.KeyUsage;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.common.SymmetricCipherOid;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.util.Iterator;

/**
 * Holds the parameters used when creating enveloped data.
 */

public final class EnvelopingParameters {

	private CertificateCollection 		recipients					= null;
	private Oid 						contentType					= Oids.data;
	/**
	 * Triple DES CBC is used unless setCipherOID chooses another supported cipher.
	 */
	private Oid							cipherOID					= Oids.tripleDesCBC;
	private OriginatorInfo				originator					= null;
	/**
	 * Null means no unprotected attributes; hasAttributes tests exactly this.
	 */
	private Attributes					unprotectedAttrs			= null;

	/**
	 * Creates a default EnvelopingParameters object.
     * <p/>
     * recipients cannot be null and cannot contain 0 certificates whose
     * keyUsage includes the keyEncipherment usage.
	 *
	 * @param recipients - The CertificateCollection of reciepient CsiCertificates
     *                     to be used when creating the enveloped data packet.
	 * @throws IllegalArgumentException recipients == null
     *          There are no certificates in the recipients Collection with the
     *          <code>KeyEncipherment</code> usage flag set.
     *
	 */
	public EnvelopingParameters(CertificateCollection recipients) {

		// The filtering below removes certificates from the caller's collection itself, not a
		// copy. After construction that collection holds only certificates with keyEncipherment.
		super();

		if (recipients == null)
			throw new IllegalArgumentException("EnvelopingParameters(CertificateCollection) : " +
											   "CertificateCollection is null.");

		// Remove any non-encrypting certificates.
		this.recipients				= removeNonEncryptingCerts(recipients);

        // If there are no certificates left throw an error.
        if (this.recipients.isEmpty())
            throw new IllegalArgumentException("EnvelopingParameters(CertificateCollection) : " +
                                               "There are no certificates in the recipients " +
                                               "Collection with the KeyEncipherment usage flag set.");

		// removeNonEncryptingCerts returns its argument, so this is the same, already filtered
		// collection.
		this.recipients	= recipients;
	}

	// --- Accessors ---

	CertificateCollection getRecipients(){
		return recipients;
	}

    /**
     * Returns the cipher oid.
     * @return cipherOID
     */
	Oid getCipherOID() {
		return this.cipherOID;
	}

    /**
     * Sets the cipher OID, which must be a supported Oid.
     *
     * @param oid - The cipher Oid
     * @throws IllegalArgumentException oid == null or oid is not supported.
     */
	public void setCipherOID(SymmetricCipherOid oid) {
		// Only tripleDesCBC and aes128CBC pass isValidCipherOID; anything else is rejected and the
		// previous cipher is kept.
		if (oid == null)
			throw new IllegalArgumentException("EnvelopingParameters.setCipherOID(SymmetricCipherOid) : SymmetricCipherOid is null.");

		if (!isValidCipherOID(oid))
			throw new IllegalArgumentException("EnvelopingParameters.setCipherOID(SymmetricCipherOid) : SymmetricCipherOid is not supported.");

		this.cipherOID = oid;
	}

    /**
     * Returns the content type.
     * @return contentType
     */
	Oid getContentType() {
		return contentType;
	}

    /**
     * Sets the content type.
     *
     * @param oid - The content Oid
     * @throws IllegalArgumentException oid == null
     */
	public void setContentType(Pkcs7DataOid oid) {
		// Only a Pkcs7DataOid is accepted as content type.
		if (oid == null)
			throw new IllegalArgumentException("EnvelopingParameters.setContentType(Pkcs7DataOid) : Pkcs7DataOid is null.");

		this.contentType	= oid;
	}

    /**
     * Returns the originator info.
     * @return originator
     */
    OriginatorInfo getOriginator() {
        return originator;
    }

    /**
     * True once setOriginatorInfo has been given a non-null OriginatorInfo.
     */
    boolean hasOriginator(){
        return originator != null;
    }

    /**
     * Sets the originator.
     * @param originator - Originator info containing the originator certificates
     *                     and possibly CRLs to be included in the enveloped data.
     */
    public void setOriginatorInfo(OriginatorInfo originator) {
		// Null is accepted and clears the originator.
		this.originator	= originator;
	}

    /**
     * Returns the unprotected attributes to be stored with the data.
     * @return unprotectedAttrs
     */
	Attributes getUnprotectedAttrs() {
		return unprotectedAttrs;
	}

    /**
     * Sets the unprotected attributes to be stored with the data.
     * Null or empty attributes are ignored.
     * @param unprotectedAttrs
     */
    public void setUnprotectedAttrs(Attributes unprotectedAttrs) {
        // A null or empty argument leaves the current value in place, so attributes cannot be
        // cleared once set.
        if (unprotectedAttrs != null && unprotectedAttrs.countComponents() != 0){
            this.unprotectedAttrs = unprotectedAttrs;
        }
    }

    /**
     * Checks to see if there are Unprotected Attributes.
     * Library Usage Only.
     * @return true if there are Attributes stored, false if there are none.
     */
    boolean hasAttributes(){
        return unprotectedAttrs != null;
    }

	// --- Helper Methods ---

	/**
	 * Removes any CsiCertificates that without KEY_ENCIPHERMENT is specified in
	 * their usage extension from the CertificateCollection.
	 *
	 * @param source - The CertificateCollection to search through.
	 * @return <code>source</code> itself, with the non-encrypting certificates removed.
	 */
	private CertificateCollection removeNonEncryptingCerts(CertificateCollection source) {

		// Certificates are dropped through iter.remove(), so the traversal goes on over the same
		// iterator.
		Iterator iter = source.iterator();

		while (iter.hasNext()) {
			CsiCertificate	cert = (CsiCertificate)iter.next();
			KeyUsage		ku	 = new KeyUsage(cert.getKeyUsage());

			// 2 is the keyEncipherment usage
			if (!ku.hasUsage(2))
				iter.remove();
		}
		return source;
	}

	/**
	 * Only two ciphers are accepted: triple DES CBC and AES-128 CBC.
	 */
	private boolean isValidCipherOID(Oid oid) {
		return (	oid.equals(Oids.tripleDesCBC)
               ||	oid.equals(Oids.aes128CBC));
	}
}
