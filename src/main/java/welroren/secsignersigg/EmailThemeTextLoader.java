package welroren.secsignersigg;

import java.sql.Connection;

import welroren.bo.EMailGroup;

/**
 * <p>Builds the theme of an email group in a language as its mails show it.
 */
public final class EmailThemeTextLoader
{
	private EmailThemeTextLoader()
	{
	}

	/**
	 * The group's theme ({@link EMailGroupDao#buildTheme}, with its defaults) and the theme's texts in
	 * the language.
	 */
	public static EmailThemeTexts load(EMailGroup group, String language, EmailThemeProvider themeProvider, Connection connection)
	{
		// The theme is built first because the org ID that EmailThemeTexts reads from it chooses
		// whose texts are loaded.
		EMailTheme theme = EMailGroupDao.buildTheme(group, language, RequestContext.current(), connection);
		return new EmailThemeTexts(theme, themeProvider.getResources(group.getId()), language);
	}
}
