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
		int name = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1;
		int dot = fileName.lastIndexOf('.');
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
		return new File(directory, name).getPath();
	}
}
