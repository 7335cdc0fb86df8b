package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.ThemeLink;

/**
 * <p>The look of an org's pages: the links of its theme ({@link ThemeLink}), among them the
 * stylesheet of its custom layout.
 */
public class Theme
{
	/** The rel of the stylesheet of a custom layout. */
	static final String STYLESHEET = "stylesheet";

	private final Long orgId;
	private final Connection connection;

	/**
	 * @param orgId       the org, null for none (no links)
	 * @param connection  the connection the theme is read on where no other is given
	 */
	public Theme(Long orgId, Connection connection)
	{
		// With a null orgId every read yields no links: getThemeLinks returns an empty list and
		// hasCustomLayout returns false.
		this.orgId = orgId;
		this.connection = connection;
	}

	/**
	 * The theme's links for a page in the language: each with its "rel" and "href".
	 *
	 * @throws IllegalStateException if the links cannot be read
	 */
	public List<Map<String, String>> getThemeLinks(String language, Connection connection)
	{
		List<Map<String, String>> links = new ArrayList<>();
		for (ThemeLink link : read(language, connection))
		{
			// The LinkedHashMap keeps "rel" before "href" in each entry.
			Map<String, String> entry = new LinkedHashMap<>();
			entry.put("rel", link.getRel());
			entry.put("href", link.getHref());
			links.add(entry);
		}
		return links;
	}

	/**
	 * Whether the org has a layout of its own: a stylesheet among its links (of any language).
	 */
	public boolean hasCustomLayout()
	{
		for (ThemeLink link : read(null, connection))
		{
			// A link with a null rel never counts as a stylesheet.
			if (STYLESHEET.equalsIgnoreCase(link.getRel()))
			{
				return true;
			}
		}
		return false;
	}

	/** The links for the language (null: all links). */
	private List<ThemeLink> read(String language, Connection connection)
	{
		if (orgId == null)
		{
			return List.of();
		}
		try
		{
			ThemeLinkDao dao = DaoFactory.getDao(ThemeLinkDao.class);
			// With a language, the result holds that language's links plus the links for all
			// languages; without one, it holds every link of the org.
			if (language != null)
			{
				return dao.findForLanguage(orgId, language, connection);
			}
			ThemeLink pattern = new ThemeLink();
			pattern.setOrgId(orgId);
			return dao.find(pattern, connection);
		}
		catch (SQLException e)
		{
			// The SQLException is made unchecked, so callers need not declare it.
			throw new IllegalStateException("Cannot read the theme of org " + orgId + ": " + e.getMessage(), e);
		}
	}
}
