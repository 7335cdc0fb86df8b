package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.bo.ThemeLink;

/**
 * <p>Data access for the links of the orgs' themes.
 */
public class ThemeLinkDao extends BaseDao<ThemeLink>
{
	public ThemeLinkDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ThemeLink newEntity()
	{
		return new ThemeLink();
	}

	/**
	 * The org's links for the language and those for all languages, in the order they were stored.
	 */
	public List<ThemeLink> findForLanguage(Long orgId, String language, Connection connection) throws SQLException
	{
		ThemeLink pattern = newEntity();
		pattern.setOrgId(orgId);
		// Ordering by ThemeLinkId keeps the order in which the links were stored.
		pattern.setOrderBy("ThemeLinkId");
		List<ThemeLink> links = new ArrayList<>();
		for (ThemeLink link : find(pattern, connection))
		{
			// A null language matches no language-specific link, which leaves only the links for
			// all languages.
			if (link.getLanguage() == null || link.getLanguage().equalsIgnoreCase(language))
			{
				links.add(link);
			}
		}
		return links;
	}
}
