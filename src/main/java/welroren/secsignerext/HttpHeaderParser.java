package welroren.secsignerext;

/**
 * <p>Parameters of HTTP header values: the charset of a Content-Type, the file name of a
 * Content-Disposition.
 */
public final class HttpHeaderParser
{
	private HttpHeaderParser()
	{
	}

	/**
	 * The charset parameter of the Content-Type (e.g. "UTF-8" of "text/xml; charset=UTF-8"), or null.
	 */
	public static String parseCharset(String contentType)
	{
		return parameter(contentType, "charset");
	}

	/**
	 * The filename parameter of the Content-Disposition (e.g. "a.pdf" of
	 * "attachment; filename=\"a.pdf\""), or null.
	 */
	public static String parseFilename(String contentDisposition)
	{
		return parameter(contentDisposition, "filename");
	}

	private static String parameter(String value, String name)
	{
		if (value == null)
		{
			return null;
		}
		for (String part : value.split(";"))
		{
			int eq = part.indexOf('=');
			// eq > 0 skips parts with no name before "="; the name matches in any case, and the
			// first matching part wins.
			if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name))
			{
				String found = part.substring(eq + 1).trim();
				// Removes one pair of surrounding quotes only; escapes inside stay as they are,
				// and a lone quote is kept.
				if (found.length() >= 2 && found.startsWith("\"") && found.endsWith("\""))
				{
					found = found.substring(1, found.length() - 1);
				}
				// An empty value, as in "filename=" or "filename=\"\"", gives null.
				return found.isEmpty() ? null : found;
			}
		}
		return null;
	}
}
