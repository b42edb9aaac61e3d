/*
 * Unchecked exception that passes its message to LoggedRuntimeException.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.exceptions.LoggedRuntimeException;

public class InvalidConfigurationException extends LoggedRuntimeException
{
	public InvalidConfigurationException(String text) 
	{
		super(text);
	}
}
