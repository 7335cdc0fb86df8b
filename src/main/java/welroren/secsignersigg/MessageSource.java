package welroren.secsignersigg;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <p>The texts of the portal by message id and language, from the bundle
 * welroren/secsignersigg/messages[_lang].properties; a language without its own text gets the
 * English one.
 */
public class MessageSource
{
	private static final String BUNDLE = "welroren.secsignersigg.messages";

	/**
	 * @throws java.util.MissingResourceException if the id has no text
	 */
	public String getMessage(String key, String language)
	{
		// Language tags need hyphens, so "de_DE" becomes "de-DE"; a null language means the root
		// locale.
		Locale locale = language == null ? Locale.ROOT : Locale.forLanguageTag(language.replace('_', '-'));
		// With no fallback the JVM's default locale is never tried, so a language without a text
		// gets the base bundle, whatever the server's locale.
		return ResourceBundle.getBundle(BUNDLE, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
	}
}
