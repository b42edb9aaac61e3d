package au.gov.briravik.hapi;

import au.gov.briravik.clapi.certs.CsiLogCategory;

/**
 * An invalid message was passed into the CSI (Communication Security Interface).
 * 
 */
public class InvalidPackageException extends CsiGeneralException
{
	public InvalidPackageException(ErrorCode errorCode, CsiLogCategory logCategory,
            String message)
    {
		// Passes straight through; CsiGeneralException appends the HAPI code and description to
		// the message.
		super(errorCode, logCategory, message);
	}

	public InvalidPackageException(ErrorCode errorCode, CsiLogCategory logCategory,
            String message, Throwable cause)
    {
		super(errorCode, logCategory, message, cause);
	}

}
