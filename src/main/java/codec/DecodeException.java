package codec;

/**
 * A licence key that is not in the key encoding.
 */
public class DecodeException extends Exception
{
	public DecodeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
