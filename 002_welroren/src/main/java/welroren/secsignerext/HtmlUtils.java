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
}
