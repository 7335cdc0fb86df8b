package welroren.secsignersigg;

import java.util.Base64;

/**
 * <p>Base64 (RFC 4648) text of bytes.
 */
public final class Base64Codec
{
	private Base64Codec()
	{
	}

	public static String encode(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}
}
