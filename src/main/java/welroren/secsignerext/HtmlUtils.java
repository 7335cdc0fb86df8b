package welroren.secsignerext;

/**
 * <p>Text helpers for the pages and mails.
 */
public final class HtmlUtils
{
	private HtmlUtils()
	{
	}

	/**
	 * Whether the text is null or empty.
	 */
	public static boolean isEmpty(String text)
	{
		return text == null || text.isEmpty();
	}

	/**
	 * The text encoded for a URL query or form body (UTF-8); null stays null.
	 */
	public static String urlEncode(String text)
	{
		// URLEncoder writes form encoding: a space becomes "+", not "%20".
		return text == null ? null : java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Whether the data is an XML document (by its content, or by its file name's extension).
	 */
	public static boolean isXml(byte[] data, String fileName)
	{
		// Either test is enough: data under a name ending in ".xml" counts as XML whatever its
		// bytes.
		return welroren.secsignersigg.StringUtils.isXml(data, null) || hasExtension(fileName, ".xml");
	}

	/**
	 * Whether the data is an HTML document (by its content, or by its file name's extension).
	 */
	public static boolean isHtml(byte[] data, String fileName)
	{
		return welroren.secsignersigg.StringUtils.isHtml(data, null) || hasExtension(fileName, ".html", ".htm");
	}

	/**
	 * Whether the data is an RTF document (by its content, or by its file name's extension).
	 */
	public static boolean isRtf(byte[] data, String fileName)
	{
		return welroren.secsignersigg.StringUtils.isRtf(data, null) || hasExtension(fileName, ".rtf");
	}

	/**
	 * Whether the data is plain text (UTF-8 without control characters, or by its file name's
	 * extension).
	 */
	public static boolean isPlainText(byte[] data, String fileName)
	{
		return welroren.secsignersigg.StringUtils.isText(data, null) || hasExtension(fileName, ".txt");
	}

	private static boolean hasExtension(String fileName, String... extensions)
	{
		if (fileName == null)
		{
			return false;
		}
		// Lower-cased with Locale.ROOT, so "A.XML" matches too; the extensions passed in must be
		// lower case.
		String name = fileName.toLowerCase(java.util.Locale.ROOT);
		for (String extension : extensions)
		{
			// Only the end of the name counts: "a.xml.txt" is text, not XML.
			if (name.endsWith(extension))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a portfolio's document of the type is one the pages show: a document (1) or a form
	 * (2), not a signed revision.
	 */
	public static boolean isSupportedDocumentType(Integer documentType)
	{
		// The null check comes first, since comparing a null Integer with == 1 unboxes it and
		// throws.
		return documentType != null && (documentType == 1 || documentType == 2);
	}
}
