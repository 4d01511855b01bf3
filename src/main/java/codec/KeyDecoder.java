package codec;

import android.util.Base64;

/**
 * Decodes a licence key: Base64 text of the expiry date (6 bytes) followed by the signature.
 */
public final class KeyDecoder
{
	private KeyDecoder()
	{
	}

	public static byte[] decode(String key) throws DecodeException
	{
		try
		{
			return Base64.decode(key.trim(), Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			throw new DecodeException("Invalid license key", e);
		}
	}
}
