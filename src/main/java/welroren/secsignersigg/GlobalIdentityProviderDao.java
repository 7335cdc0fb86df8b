package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * <p>Data access for the OpenID Connect identity providers that log the users of a whole org in
 * (identity broker); the dashboard's logout goes through the org's provider.
 */
public class GlobalIdentityProviderDao extends BaseDao<OidcIdentityProv>
{
	public GlobalIdentityProviderDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected OidcIdentityProv newEntity()
	{
		return new OidcIdentityProv();
	}

	/**
	 * The org's identity provider (the first one stored), or null when the org has none.
	 *
	 * @throws ConfigException if the providers cannot be read
	 */
	public OidcIdentityProv getGlobalProvider(Long orgId, Connection connection) throws ConfigException
	{
		// A null org has no provider, and no query is run.
		if (orgId == null)
		{
			return null;
		}
		OidcIdentityProv pattern = newEntity();
		pattern.setOrgId(orgId);
		// Ordering by id makes "first stored" the lowest id, so an org with several providers
		// always gets the same one.
		pattern.setOrderBy("OidcIdentityProvId");
		try
		{
			List<OidcIdentityProv> found = find(pattern, connection);
			return found.isEmpty() ? null : found.get(0);
		}
		catch (SQLException e)
		{
			// SQL failures surface as ConfigException naming the org.
			throw new ConfigException("Cannot read the identity provider of org " + orgId + ": " + e.getMessage(), e);
		}
	}
}
