package welroren.secsignersigg;

/**
 * <p>Escapes text for use inside CSS (a quoted string or an identifier, e.g. a font name in a
 * font face): every character other than a letter, digit, space, '-', '_' or '.' is written as a
 * CSS escape, a backslash followed by its code point in hex and a space. The result holds no
 * quote, backslash, angle bracket or line break, so it can neither end a CSS string nor a style
 * element.
 */
public final class CssEscaper
{
	private CssEscaper()
	{
	}

	/**
	 * @return the escaped text; null for null
	 */
	public static String escape(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		text.codePoints().forEach(c ->
		{
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.')
			{
				sb.appendCodePoint(c);
			}
			else
			{
				sb.append('\\').append(Integer.toHexString(c)).append(' ');
			}
		});
		return sb.toString();
	}

	/**
	 * @return the escaped text, or the default (escaped) when the text is null or empty
	 */
	public static String escape(String text, String defaultText)
	{
		return escape(text == null || text.isEmpty() ? defaultText : text);
	}
}
