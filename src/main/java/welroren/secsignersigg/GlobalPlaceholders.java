package welroren.secsignersigg;

import java.util.Map;

/**
 * <p>The placeholders every mail may hold, filled the same in each: "%SIGNATURE_PORTAL_URL%", the
 * portal's address (the setting {@link DefaultConfigValues#PORTAL_BASE_URL}).
 */
public final class GlobalPlaceholders
{
	private GlobalPlaceholders()
	{
	}

	public static Map<String, String> get()
	{
		// Read again on each call from the current request's configuration; a missing setting
		// gives an empty value.
		return Map.of("%SIGNATURE_PORTAL_URL%", RequestContext.current().getConfiguration().getProperty(DefaultConfigValues.PORTAL_BASE_URL, ""));
	}
}
