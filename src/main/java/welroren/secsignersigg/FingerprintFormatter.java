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
		// HexFormat.of() writes lower-case digits with no separator: {0x0a, 0xff} gives "0aff".
		return bytes == null ? null : HexFormat.of().formatHex(bytes);
	}

	/**
	 * The bytes of hex text as {@link #format} writes it (either case; ':' or blank separators
	 * allowed); null for null.
	 *
	 * @throws IllegalArgumentException if the text is no hex
	 */
	public static byte[] parse(String text)
	{
		// Colons and whitespace are stripped first, so "ab:cd" and "ab cd" both give two bytes. An
		// odd count of digits throws.
		return text == null ? null : HexFormat.of().parseHex(text.replaceAll("[:\\s]", ""));
	}
}
