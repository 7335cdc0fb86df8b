package welroren.secsignersigg;

import java.util.List;
import java.util.Locale;

/**
 * <p>Maps the languages of the portal (mails, texts, devices) between their tag ("en", "de") and the
 * numeric id under which the database stores them: 1 English, 2 German. 0 stands for no or an
 * unknown language.
 */
public final class LanguageMapper
{
	private static final List<String> TAGS = List.of("en", "de");

	private LanguageMapper()
	{
	}

	/**
	 * The id of a language given by its tag, also with a region ("de-DE", "de_AT"); 0 if none or
	 * unknown.
	 */
	public static int toLanguageId(String language)
	{
		if (language == null)
		{
			return 0;
		}
		// Only the part before the first '-' or '_' counts, so " de_AT " gives "de".
		String tag = language.trim().toLowerCase(Locale.ROOT).split("[-_]")[0];
		// indexOf gives -1 for an unknown tag, which makes the result 0. Otherwise the id is the
		// position plus one: en is 1, de is 2.
		return TAGS.indexOf(tag) + 1;
	}

	/**
	 * The tag of a language id; null for an unknown id.
	 */
	public static String toTag(int languageId)
	{
		// Any id outside 1 to the number of tags, including 0, gives null.
		return languageId >= 1 && languageId <= TAGS.size() ? TAGS.get(languageId - 1) : null;
	}
}
