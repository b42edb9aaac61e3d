package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.certs.extensions.KeyUsage;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.ContentOid;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.SignatureOid;
import au.gov.briravik.clapi.common.UnsupportedAlgorithmException;
import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.common.MimeType;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.CsiPreferences;

import java.util.Iterator;

/**
 * This class is used to contain the parameters required to sign CMS messages.
 */
public final class SigningParameters
{
    public SigningParameters(CsiCertificate inCert) throws CertStoreException
    {
        super();
        if (inCert == null)
        {
            throw new IllegalArgumentException("SigningParameters(CsiCertificate) : CsiCertificate is null.");
        }
        KeyUsage keyUsage = new KeyUsage(inCert.getKeyUsage());
        // Bit 0: digital signature, bit 1: non-repudiation.
        if (!keyUsage.hasUsage(0) &&
            !keyUsage.hasUsage(1))
        {
            throw new IllegalArgumentException("SigningParameters(CsiCertificate) : CsiCertificate does not permit signing.");
        }
        m_certificate = inCert;
        try
        {
            digestAlg = SignatureOid.getDigestOid(m_certificate.getSigAlgOID());
        }
        catch (UnsupportedAlgorithmException x)
        {
            Logs.log(CsiLogCategory.ERROR, x.getMessage());
            throw new CertStoreException(x.getMessage(),x);
        }

        //===========================
        // Get the certificate chain
        //===========================
        CertificateCollection certs = null;
        CsiPreferences prefs = CsiPreferences.getInstance();
        if (!prefs.isServerModeEnabled())
        {
            CertificateStore store = CertificateStore.getInstance();
            //-----------------------------------
            // Get matching confidentiality cert.
            //-----------------------------------
            m_encryptCert = store.getMatchingConfidentialityCertificate(m_certificate);
            //---------------------------
            // Build the certificate chain.
            //---------------------------
            certs = store.getCertificateChain(m_certificate);
            //-------------------------------------------------------
            // Add the confidentiality certificate chain, if any.
            //-------------------------------------------------------
            if (m_encryptCert != null)
            {
                CertificateCollection confidentialityChain = store.getCertificateChain(m_encryptCert);
                certs.addAll(confidentialityChain);
            }
        }
        else
        {
            //-------------------------------------------------------
            // Don't search for certificates if we are signing on the server.
            //-------------------------------------------------------
            certs = new CertificateCollection();
            certs.addCertificate(m_certificate);
        }
        //=================================
        // Populate the originator info.
        //=================================
        if (certs != null && !certs.isEmpty())
        {
            CertificateSet certSet = new CertificateSet(certs);
            m_originatorInfo = new OriginatorInfo(certSet, null);
        }
    }

    CsiCertificate getSigningCertificate()
    {
        return m_certificate;
    }

    CsiCertificate getEncryptionCertificate()
    {
        return m_encryptCert;
    }

    /**
     * This value is set with the Pkcs7Data OID by default.
     */
    public void setContentType(ContentOid inOid)
    {
        if (inOid == null)
        {
            throw new IllegalArgumentException("SigningParameters.setContentType(Pkcs7DataOid) : ContentOid is null.");
        }
        contentType = inOid;
    }

    Oid getContentType()
    {
        return contentType;
    }

    /**
     * Set the digest algorithm OID.
     */
    public void setDigestAlgorithm(DigestOid inOid)
    {
        if (inOid == null)
        {
            throw new IllegalArgumentException("SigningParameters.setDigestAlgorithm(DigestOid) : DigestOid is null.");
        }
        if (!isValidDigestOID(inOid))
        {
            throw new IllegalArgumentException("SigningParameters.setDigestAlgorithm(DigestOid) : DigestOid specifies an unsupported digest algorithm.");
        }
        digestAlg = inOid;
    }

    /**
     * Get the digest algorithm OID.
     */
    public Oid getDigestAlgorithm()
    {
        return digestAlg;
    }

    /**
     * This is to allow the user to append additional Certificates to
     * the OriginatorInfo which is built by the constructor.
     * Note that we individually add the passed certificates to our member.
     * As well we must add any passed CRLs.
     */
    public void setOriginatorInfo(OriginatorInfo inInfo)
    {
        if (inInfo != null && m_originatorInfo != null)
        {
            CertificateSet certSet = m_originatorInfo.getCertificates();
            CertificateSet newSet = inInfo.getCertificates();
            Iterator it = newSet.getCertificates().iterator();
            while (it.hasNext())
            {
                CsiCertificate cert = (CsiCertificate)it.next();
                certSet.addCertificate(cert);
            }
            m_originatorInfo = new OriginatorInfo(certSet, inInfo.getCRLs());
        }
        if (m_originatorInfo == null)
        {
            // No originator info was built by the constructor,
            // so start with an empty certificate set.
            CertificateSet certSet = new CertificateSet();
            m_originatorInfo = new OriginatorInfo(certSet, null);
        }
    }

    OriginatorInfo getOriginatorInfo()
    {
        return m_originatorInfo;
    }

    /**
     * Set the signed attributes to be included in the signature.
     * Some Attributes are set by the API in order to perform basic functions.
     * These are: contenttype, messagedigest, signingtime, smimecapabilities,
     * smime encryption key preference and CSI signing information.
     * Do not set an Attribute with an object identifier matching any of these
     * values or they will be removed from your list before they are appended
     * to the signer info.
     */
    public void setSignedAttributes(Attributes inAttributes)
    {
        if (inAttributes != null)
        {
            inAttributes.removeAttribute(Oids.contentType);
            inAttributes.removeAttribute(Oids.messageDigest);
            inAttributes.removeAttribute(Oids.signingTime);
            inAttributes.removeAttribute(Oids.smimeCapabilities);
            inAttributes.removeAttribute(Oids.smimeEncrypKeyPref);
            inAttributes.removeAttribute(Oids.csiSigningInformation);
            toBeSignedAttrs = inAttributes;
        }
        else
        {
            toBeSignedAttrs = new Attributes();
        }
    }

    // Reserved attributes are not removed here.
    protected void updateSignedAttributes(Attributes inAttributes)
    {
        if (inAttributes == null)
        {
            throw new IllegalArgumentException("SigningParameters.updateSignedAttributes() - Signed attributes are null.");
        }
        if (inAttributes.getNumberOfAttributes() == 0)
        {
            throw new IllegalArgumentException("SigningParameters.updateSignedAttributes() - There are zero signed attributes.");
        }
        toBeSignedAttrs = inAttributes;
    }

    Attributes getSignedAttributes()
    {
        if (toBeSignedAttrs == null)
        {
            return new Attributes();
        }
        return toBeSignedAttrs;
    }

    /**
     * Set the unsigned attributes to be included in the signature.
     */
    public void setUnsignedAttributes(Attributes inAttributes)
    {
        toBeUnsignedAttrs = inAttributes;
    }

    Attributes getUnsignedAttributes()
    {
        return toBeUnsignedAttrs;
    }

    /**
     * False is the default setting for this property. The signing certificate's
     * key usage must permit non-repudiation signing when this is set to true,
     * and authentication signing when it is set to false.
     */
    public void setNonRepudiationIsIntended(boolean isNRIntended)
    {
        KeyUsage keyUsage = new KeyUsage(m_certificate.getKeyUsage());
        if (isNRIntended)
        {
            if (!keyUsage.hasUsage(1))
            {
                throw new IllegalArgumentException("SigningParameters.setNonRepudiationIsIntended() : CsiPrivateKey does not permit NonRepudiation signing.");
            }
        }
        else
        {
            if (!keyUsage.hasUsage(0))
            {
                throw new IllegalArgumentException("SigningParameters.setNonRepudiationIsIntended() : CsiPrivateKey does not permit Authentication signing.");
            }
        }
        isNonRepudiationIntended = isNRIntended;
    }

    /**
     * Return true if non-repudiation is intended for this signature.
     */
    public boolean isNonRepudiationIntended()
    {
        return isNonRepudiationIntended;
    }

    /**
     * This sets the MIME type for this message. The default is plain-text.
     */
    public void setMimeType(MimeType inType)
    {
        if (inType == null)
        {
            mimeType = MimeType.PLAIN_TEXT;
        }
        else
        {
            mimeType = inType;
        }
    }

    /**
     * Set the signature to be detached.
     */
    public void setDetachedSignature(boolean inFlag)
    {
        shouldCreateDetachedSignature = inFlag;
    }

	/**
     * Return true if this signature is requested to be detached.
     */
    public boolean shouldSignatureBeDetached()
    {
        return shouldCreateDetachedSignature;
    }

    public void setCertificatesOnly(boolean inFlag)
    {
        shouldCreateCertificatesOnly = inFlag;
    }

    /**
     * Return true if only certificates are requested.
     */
    public boolean shouldCreateCertificatesOnly()
    {
        return shouldCreateCertificatesOnly;
    }

    MimeType getMimeType()
    {
        return mimeType;
    }

    boolean hasSignedAttributes()
    {
        return toBeSignedAttrs != null;
    }

    boolean hasUnsignedAttributes()
    {
        return toBeUnsignedAttrs != null;
    }

    boolean hasOriginatorInfo()
    {
        return m_originatorInfo != null;
    }

    private boolean isValidDigestOID(Oid inOID)
    {
        if (inOID.equals(Oids.sha1) ||inOID.equals(Oids.sha256) ||inOID.equals(Oids.md5))
        {
            return true;
        }
        return false;
    }

    private Oid contentType = Oids.data;
    private Oid digestAlg = Oids.sha1;
    private MimeType mimeType = MimeType.PLAIN_TEXT;
    private OriginatorInfo m_originatorInfo = null;
    private CsiCertificate m_certificate = null;
    private CsiCertificate m_encryptCert = null;
    private Attributes toBeSignedAttrs = null;
    private Attributes toBeUnsignedAttrs = null;
    private boolean isNonRepudiationIntended = false;
    private boolean shouldCreateDetachedSignature = false;
    private boolean shouldCreateCertificatesOnly = false;
}
