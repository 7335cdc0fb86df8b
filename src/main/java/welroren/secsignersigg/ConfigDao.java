package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.UserConfig;

/**
 * DAO for the user settings of the organisations (UserConfig).
 */
public class ConfigDao extends BaseDao<UserConfig>
{
	public ConfigDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected UserConfig newEntity()
	{
		return new UserConfig();
	}

	/**
	 * The stored user settings of the org, read on a connection of its own; a new, unsaved one for
	 * the org if it has none.
	 *
	 * @throws ServiceStateException if the database cannot be read
	 */
	public static UserConfig getForOrg(Long orgId)
	{
		RequestContext context = RequestContext.current();
		ConfigDao dao = new ConfigDao(context, DbContext.current());
		UserConfig pattern = dao.newEntity();
		pattern.setOrgId(orgId);
		// The connection is its own, closed on return, so the read takes no part in the caller's
		// transaction.
		try (Connection connection = context.openConnection())
		{
			List<UserConfig> found = dao.find(pattern, connection);
			// The unsaved result carries only the org id. When several rows match, the first one
			// is taken.
			return found.isEmpty() ? pattern : found.get(0);
		}
		catch (SQLException e)
		{
			throw new ServiceStateException("Cannot read the user settings of org " + orgId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The error for an org without user settings.
	 */
	public static ConfigException notFound(Long orgId)
	{
		// Code 2 identifies this error for callers that check getCode.
		return new ConfigException(2, "There is no UserConfig for org " + orgId + ".");
	}
}
