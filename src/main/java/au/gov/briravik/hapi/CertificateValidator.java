package au.gov.briravik.hapi;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.common.utils.Logs;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * Validate an X509 certificate.
 * 
 */
public class CertificateValidator
{
	/**
	 * Check an X509 certificate.
	 * 
	 * This method first calls isCertificateTimeValid(). If that fails, it returns
	 * false and does not call isCertificateValid(). Otherwise the result of
	 * isCertificateValid() is returned.
	 * 
	 * @param certificate
	 *           The certificate that needs to be checked
	 *           
	 * @return boolean
	 *             true if the certificate is OK to use, otherwise false.
	 */
	final boolean coreIsCertificateValid(X509Certificate certificate)
	{
		// The time check runs first and short-circuits, so an override of isCertificateValid only
		// ever sees certificates inside their validity period.
		if (!isCertificateTimeValid(certificate))
		{
			return false; 	// don't call isCertificateValid() for a certificate whose time is invalid
	    }
		
		return isCertificateValid(certificate);
	}

	/**
	 * Check a chain of X509 certificates.
	 * 
	 * This method first calls isCertificateTimeValid(cert) for all certificates in the chain 
	 * provided.  If any of these return false then this function returns false and does not call 
	 * isCertificateChainValid(...) or isCertificateValid(...). Otherwise the chain is checked with
	 * isCertificateChainValid(...) and, if that succeeds, the result of isCertificateValid(...) is
	 * returned.
	 * 
	 * @param certificate
	 *            array of certificates in the certificate chain; must not be empty.
	 * 
	 * @return boolean
	 *            true if all certificates in the chain provided and the chain are OK to use,
	 *            otherwise false.
	 */
   final boolean coreIsCertificateValid(X509Certificate[] certificate)
	{
		// A null array throws NullPointerException here; an empty one is rejected rather than
		// treated as valid.
		if (certificate.length < 1) {						// there must be at least one certificate
			throw new IllegalArgumentException("No certificates in certificate chain.");	
		}

		// Every certificate's time is checked before the chain hook runs. The first failure stops
		// the loop, so later certificates are neither checked nor logged.
		for (int i = 0; i < certificate.length; i++) {
			if (!isCertificateTimeValid(certificate[i])){
				return false;								//	Return false if any certificate is not valid.
	    	}
		}

		// The chain hook and the array hook both default to true, so by default only validity
		// times decide the result.
		if (isCertificateChainValid(certificate)) {			// Return false if chain isn't valid.
			return isCertificateValid(certificate); 		// return true if all certs and chain are valid.
		}											

		return false;
	}

	/**
	 * Return if the specified certificate time is valid.  This may be overridden in a
	 * derived class to use alternate criteria.
	 * 
	 * @param certificate
	 *           The certificate that needs to be checked
	 *           
	 * @return boolean
	 *             true if the certificate time is OK to use, otherwise false.
	 *            
	 */
	public boolean isCertificateTimeValid(X509Certificate certificate)
	{
		// Built before the try so that subject and issuer names are available to the log messages
		// in both catch blocks.
		CsiCertificate csiCertificate = new CsiCertificate(certificate);	// Get certificate that can generate names
		try
		{
			// This will throw an exception if the certificate's time is invalid.
			certificate.checkValidity();
         // checkValidity() tests against the current time.
         return true;
      }
      catch (CertificateExpiredException ex)
      {
      	String msg = 
            "Certificate expired in CertificateValidator. Subject name = " +
            csiCertificate.getSubjectCommonName() + ", issuer name = " +
            csiCertificate.getIssuerCommonName();
         // A failed time check is logged and reported as false, never thrown.
         Logs.log(CsiLogCategory.CERTIFICATE_VALIDATION, msg);

			return false;
		}
      catch (CertificateNotYetValidException ex)
      {
      	String msg = 
            "Certificate not yet valid in CertificateValidator. Subject name = " +
            csiCertificate.getSubjectCommonName() + ", issuer name = " +
            csiCertificate.getIssuerCommonName();
		 Logs.log(CsiLogCategory.CERTIFICATE_VALIDATION, msg);

         return false;
      }
	}

	/**
	 * Returns true by default.  Override in a derived class to provide other
	 * criteria for determining if the certificate is valid.
	 */
	public boolean isCertificateValid(X509Certificate certificate)
	{ 
		return true;
	}

	/**
	 * Returns true by default.  Override in a derived class to provide other
	 * criteria for determining if this chain of certificates is valid.
	 */
	public boolean isCertificateChainValid(X509Certificate[] certificate)
	{ 
		return true;
	}
	
	/**
	 * Returns true by default.  Override in a derived class to provide other
	 * criteria for determining if the certificates of this chain are valid.
	 */
	public boolean isCertificateValid(X509Certificate[] certificate)
	{ 
		return true;
	}
	
}
