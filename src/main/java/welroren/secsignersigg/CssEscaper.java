package welroren.secsignersigg;

import java.io.File;

/**
 * <p>Escapes text for use inside CSS (a quoted string or an identifier, e.g. a font name in a
 * font face): every character other than a letter, digit, space, '-', '_' or '.' is written as a
 * CSS escape, a backslash followed by its code point in hex and a space. The result holds no
 * quote, backslash, angle bracket or line break, so it can neither end a CSS string nor a style
 * element. It also splits and joins the names of the files the escaped names come from.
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
			// Unicode-aware, so letters and digits outside ASCII pass through unchanged.
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.')
			{
				sb.appendCodePoint(c);
			}
			else
			{
				// The trailing space ends the hex run, so a following letter such as 'a' is not
				// read as part of it. For example, '"' (0x22) becomes "\22 " and '<' (0x3c)
				// becomes "\3c ".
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

	/**
	 * Undoes CSS escapes (CSS Syntax 3, 4.3.7): a backslash and one to six hex digits (and one
	 * white space after them) for a code point, or a backslash before a character that stands
	 * for it.
	 *
	 * @return the text unescaped; null for null
	 */
	public static String unescape(String text)
	{
		if (null == text || text.indexOf('\\') < 0)
		{
			return text;
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// A lone trailing backslash is kept as it is.
			if (c != '\\' || i + 1 == text.length())
			{
				out.append(c);
				continue;
			}
			int end = i + 1;
			// Reads at most six hex digits, because end stops at i + 7. For example, "\00004142"
			// reads 000041 as 'A', and "42" stays literal.
			while (end < text.length() && end < i + 7 && Character.digit(text.charAt(end), 16) >= 0)
			{
				end++;
			}
			if (end == i + 1)
			{
				// A non-hex character after the backslash stands for itself; for example, "\;"
				// gives ';'.
				out.append(text.charAt(++i));
				continue;
			}
			int codePoint = Integer.parseInt(text.substring(i + 1, end), 16);
			// Zero, values above U+10FFFF and surrogates become U+FFFD. Six hex digits always fit
			// in an int.
			out.appendCodePoint(codePoint == 0 || codePoint > Character.MAX_CODE_POINT || (codePoint >= 0xd800 && codePoint <= 0xdfff) ? 0xfffd : codePoint);
			// Skips one white space after the digits. The loop's i++ then moves past it.
			i = end < text.length() && Character.isWhitespace(text.charAt(end)) ? end : end - 1;
		}
		return out.toString();
	}

	/**
	 * @return the extension of the file name or URL with its dot (e.g. ".pdf"), or null if it has
	 *         none
	 */
	public static String getFileExtension(String fileName)
	{
		if (fileName == null)
		{
			return null;
		}
		// This is the index after the last '/' or '\', or 0 if there is neither, so a dot in a
		// directory name is ignored.
		int name = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1;
		int dot = fileName.lastIndexOf('.');
		// A name starting with a dot (".bashrc"), ending with a dot ("a.") or having its dot only
		// in a directory ("v1.2/file") gives null.
		return dot > name && dot < fileName.length() - 1 ? fileName.substring(dot) : null;
	}

	/**
	 * @return the file name without its extension
	 */
	public static String stripFileExtension(String fileName)
	{
		String extension = getFileExtension(fileName);
		return extension == null ? fileName : fileName.substring(0, fileName.length() - extension.length());
	}

	/**
	 * @return the name in the directory, joined with one separator
	 */
	public static String concatPath(String directory, String name)
	{
		// File joins with the platform separator and drops a redundant one, so on Windows the
		// result uses backslashes.
		return new File(directory, name).getPath();
	}
}
