package welroren.secsignersigg;

import java.util.Map;
import java.util.function.Predicate;

/**
 * <p>Collects the "%key%" placeholders of a page from the places that give them (the session,
 * the REST handler, the page templates).
 */
public final class PlaceholderFiller
{
	/** The page that ends the session of the request's user. */
	static final String LOGOUT_URL = "/logout";

	private PlaceholderFiller()
	{
	}

	/**
	 * Puts the placeholders into the page's placeholders, replacing those of the same key.
	 *
	 * @param placeholders  the page's placeholders
	 * @param values        the placeholders to add; null adds none
	 * @param keys          which keys to take, null for all
	 */
	public static void putAll(Map<String, Object> placeholders, Map<String, ?> values, Predicate<String> keys)
	{
		// A null source adds nothing, so callers can pass an absent map without checking it.
		if (values == null)
		{
			return;
		}
		for (Map.Entry<String, ?> e : values.entrySet())
		{
			// A null filter takes every key. A key already present is overwritten, so later calls
			// win over earlier ones.
			if (keys == null || keys.test(e.getKey()))
			{
				placeholders.put(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Where the menu's logout goes when the session has no logout of its own (an identity
	 * broker's): the server's logout page.
	 */
	public static String getDefaultLogoutUrl()
	{
		return LOGOUT_URL;
	}
}
