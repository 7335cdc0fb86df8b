package welroren.secsignersigg;

import java.util.MissingResourceException;

/**
 * <p>The texts added to a mail for a placeholder its text must hold but lacks: the message text
 * "placeholder.&lt;NAME&gt;" (in the default language), which holds the placeholder.
 */
public final class PlaceholderTexts
{
	private PlaceholderTexts()
	{
	}

	/**
	 * The text for the placeholder ("%NAME%"); the placeholder alone if it has none.
	 */
	public static String getDefaultText(String placeholder)
	{
		try
		{
			// The key drops the enclosing percent signs, so "%NAME%" looks up "placeholder.NAME".
			// A missing text falls back to the placeholder as given.
			return RequestContext.current().getMessageSource(null).getMessage("placeholder." + StringUtils.strip(placeholder, '%', '%'), null);
		}
		catch (MissingResourceException e)
		{
			return placeholder;
		}
	}
}
