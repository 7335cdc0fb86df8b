package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import welroren.bo.OrgThemeFont;

/**
 * <p>The theme of an org's mails: the values of its CSS variables (the file "theme.properties" of
 * the {@link ThemeFiles}; the default values are those shipped with the server) and its fonts
 * (OrgThemeFont; a font's file is "fonts/&lt;font id&gt;" of the theme files).
 */
public class ThemeConfig
{
	private final RequestContext context;

	private final Long orgId;

	private final Properties defaults = new Properties();

	private final Properties values = new Properties();

	ThemeConfig(RequestContext context, Long orgId)
	{
		this.context = context;
		this.orgId = orgId;
		// Both resource names are relative to this class's package. ThemeFiles falls back to the
		// shipped copy, so the required file is missing only if neither the data directory nor the
		// resources have it. Any read failure becomes an IllegalStateException.
		try (InputStream shipped = ThemeConfig.class.getResourceAsStream(ThemeFiles.DIRECTORY + "/theme.properties"))
		{
			defaults.load(shipped);
			ThemeFile file = ThemeFiles.load("theme.properties", null, true);
			values.load(new ByteArrayInputStream(file.getContent()));
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot read the theme of the mails: " + e.getMessage(), e);
		}
	}

	/**
	 * The default value of the CSS variable (e.g. "--email-bg"); null if it has none.
	 */
	public String getDefaultValue(String name)
	{
		return defaults.getProperty(name);
	}

	/**
	 * The value of the CSS variable; its default if the theme does not set it.
	 */
	public String getValue(String name)
	{
		// Example: a theme without "--email-bg" yields the shipped default, or null if neither
		// file sets it.
		return values.getProperty(name, getDefaultValue(name));
	}

	/**
	 * The org's font that the email theme names; null if it names none or the org has no such font.
	 */
	public OrgThemeFont findEmailFont(EmailThemeTexts theme, Connection connection)
	{
		if (theme.getFontId() == null)
		{
			return null;
		}
		OrgThemeFont pattern = new OrgThemeFont();
		pattern.setId(theme.getFontId());
		List<OrgThemeFont> found = find(pattern, connection);
		// If several fonts match, the first one returned is used.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The URL of the file of the email theme's font; null if there is none.
	 */
	public String getEmailFontUrl(EmailThemeTexts theme, Connection connection)
	{
		return getFontUrl(findEmailFont(theme, connection));
	}

	/**
	 * The org's fonts.
	 */
	public List<OrgThemeFont> findFonts(Connection connection)
	{
		return find(new OrgThemeFont(), connection);
	}

	/**
	 * The font's file as a data URL, so that a mail carries it; null for no font or no file.
	 */
	public String getFontUrl(OrgThemeFont font)
	{
		if (font == null)
		{
			return null;
		}
		try
		{
			ThemeFile file = ThemeFiles.load("fonts/" + font.getId(), null, false);
			// Fonts are read from the files of all groups, and a missing one gives null. Example:
			// a WOFF2 file gives "data:font/woff2;base64,...".
			return file == null ? null : "data:" + fontType(file.getContent()) + ";base64," + Base64.getEncoder().encodeToString(file.getContent());
		}
		catch (IOException e)
		{
			Log.error(e, "Cannot read the file of font " + font.getId());
			return null;
		}
	}

	private static String fontType(byte[] data)
	{
		// Reading four bytes as ISO-8859-1 gives one char per byte, so the magic compares
		// directly. Shorter files and unknown magic count as TrueType.
		String magic = data.length < 4 ? "" : new String(data, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
		switch (magic)
		{
			case "wOF2": return "font/woff2";
			case "wOFF": return "font/woff";
			case "OTTO": return "font/otf";
			default: return "font/ttf";
		}
	}

	private List<OrgThemeFont> find(OrgThemeFont pattern, Connection connection)
	{
		// The pattern's org is overwritten, so only this org's fonts are ever found.
		pattern.setOrgId(orgId);
		try
		{
			return new BaseDao<OrgThemeFont>(context, null)
			{
				@Override
				protected OrgThemeFont newEntity()
				{
					return new OrgThemeFont();
				}
			}.find(pattern, connection);
		}
		catch (SQLException e)
		{
			// A read error is logged, and callers see it as an org without fonts.
			Log.error(e, "Cannot read the fonts of org " + orgId);
			return Collections.emptyList();
		}
	}
}
