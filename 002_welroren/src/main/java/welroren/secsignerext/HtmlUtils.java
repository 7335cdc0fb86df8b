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
		return text == null ? null : java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Whether a portfolio's document of the type is one the pages show: a document (1) or a form
	 * (2), not a signed revision.
	 */
	public static boolean isSupportedDocumentType(Integer documentType)
	{
		return documentType != null && (documentType == 1 || documentType == 2);
	}
}
