package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.EidConfig;

/**
 * DAO for the eID settings of the organisations.
 */
public class EidConfigLoader extends BaseDao<EidConfig>
{
	public EidConfigLoader(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected EidConfig newEntity()
	{
		return new EidConfig();
	}

	/**
	 * The eID settings of the org, or null.
	 */
	public EidConfig load(Long orgId, Connection connection) throws SQLException, ConfigException
	{
		// A null org id is rejected before any query, so it never reaches the filter as an unset
		// field.
		if (orgId == null)
		{
			throw new ConfigException("Cannot load the eID settings: the org id is null.");
		}
		EidConfig pattern = newEntity();
		pattern.setOrgId(orgId);
		List<EidConfig> found = find(pattern, connection);
		// When several rows share the org id, only the first one found is returned. When none
		// match, null is returned.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The active flow (1 TCToken, 2 alternate) of the settings, or null.
	 */
	public static Long getActiveType(EidConfig config)
	{
		// These accessors accept null, so the result of load can be passed straight in without a
		// check.
		return config == null ? null : config.getActiveType();
	}

	/**
	 * The base URL of the TCToken flow, or null.
	 */
	public static String getBaseUrl(EidConfig config)
	{
		return config == null ? null : config.getBaseUrl();
	}

	/**
	 * The base URL of the alternate flow, or null.
	 */
	public static String getAlternateBaseUrl(EidConfig config)
	{
		return config == null ? null : config.getAlternateBaseUrl();
	}
}
