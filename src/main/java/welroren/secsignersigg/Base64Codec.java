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
		// Standard alphabet with padding and no line breaks, so the text decodes with
		// decode(String).
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * The bytes of the Base64 text; fails (IllegalArgumentException) on text that is not Base64.
	 */
	public static byte[] decode(String text)
	{
		// The basic decoder takes no line breaks, so the MIME output of encode(bytes, true) fails
		// here.
		return Base64.getDecoder().decode(text);
	}

	/**
	 * The Base64 text of the text's UTF-8 bytes.
	 */
	public static String encode(String text)
	{
		return encode(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * The Base64 text of the bytes as US-ASCII bytes; with line breaks every 76 characters
	 * (MIME) if asked.
	 */
	public static byte[] encode(byte[] bytes, boolean lineBreaks)
	{
		// MIME lines are at most 76 characters and end in CRLF.
		return (lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(bytes);
	}
}
