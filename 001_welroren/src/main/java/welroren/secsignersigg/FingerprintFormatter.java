package welroren.secsignersigg;

import java.util.HexFormat;

/**
 * <p>Writes bytes (hashes, keys, certificates) as lower-case hex text for logs and history.
 */
public final class FingerprintFormatter
{
	private FingerprintFormatter()
	{
	}

	/**
	 * The bytes as hex; null for null.
	 */
	public static String format(byte[] bytes)
	{
		return bytes == null ? null : HexFormat.of().formatHex(bytes);
	}
}
