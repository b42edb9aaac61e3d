package au.gov.briravik.clapi.crypto;

/**
 * Exception carrying an error code along with its message.
 */
final class ErrorCodeException extends Exception
{
	/**
	 * Holds the code given to the constructor; callers read the field directly.
	 */
	public int code;

	ErrorCodeException(String msg, int errorCode)
	{
		super(msg);
		this.code = errorCode;
	}
}
