/*
 * Error type that logs under the SECURITY category through LoggedError, with or without a chained
 * cause.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedError;

public class CsiSecurityError extends LoggedError
{
	public CsiSecurityError(String message)
	{
		super(CsiLogCategory.SECURITY, message);
	}
	
	public CsiSecurityError(String message,
							Throwable chainedException)
	{
		super(CsiLogCategory.SECURITY, message, chainedException);
	}
}
