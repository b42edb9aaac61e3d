package au.gov.briravik.common.net;

import au.gov.briravik.clapi.crypto.ServerSidePasswordListener;

import java.security.cert.X509Certificate;

/**
* NET ServerSidePasswordListener.
*/
public class NETServerSidePasswordListener implements ServerSidePasswordListener
{
	/**
	* Constructs a new NETServerSidePasswordListener.
	*/
	public NETServerSidePasswordListener(int aHandle)
	{
		handle = aHandle;
	}

	/**
	* Gets the password for the given certificate from the native code.
	*/
	public char[] getPassword(X509Certificate aCertificate)
	{
		// The native String is copied into a new char array. A null from native code ends in a
		// NullPointerException here.
		return getPassword(handle, aCertificate).toCharArray();

	}

	private native String getPassword(int aHandle, X509Certificate aCertificate);

	private int handle;
}
