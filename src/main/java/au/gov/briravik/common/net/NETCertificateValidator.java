package au.gov.briravik.common.net;

import au.gov.briravik.hapi.CertificateValidator;

import java.security.cert.X509Certificate;

/**
* NET Certificate Validator.
*/
public class NETCertificateValidator extends CertificateValidator
{
	/**
	* Constructor to delegate certificate validation to native code.
	*/
	public NETCertificateValidator(int aHandle)
	{
		// The handle is passed unchanged to native code, and both checks get their result entirely
		// from native code.
		handle = aHandle;
	}

	/**
	* Validates a single certificate.
	*/
	public boolean isCertificateValid(X509Certificate aCertificate)
	{
		return isCertificateValid(handle, aCertificate);
	}

	/**
	* Validates a chain of certificates.
	*/
	public boolean isCertificateValid(X509Certificate[] aCertificateChain)
	{
		// The whole chain goes to native code in one call rather than certificate by certificate.
		return isCertificateValid(handle, aCertificateChain);
	}

	private native boolean isCertificateValid(int handle, X509Certificate aCertificate);

	private native boolean isCertificateValid(int handle, X509Certificate[] aCertificateChain);

	private int handle;
}
