package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.MailAdminConfig;

/**
 * Data access for the SMTP administration settings.
 */
public class MailAdminConfigDao extends BaseDao<MailAdminConfig>
{
	public MailAdminConfigDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected MailAdminConfig newEntity()
	{
		return new MailAdminConfig();
	}

	/**
	 * Matches by orgId only. Returns null when the org has no settings, and the first row found
	 * when there are several.
	 */
	public MailAdminConfig findByOrgId(Long orgId, Connection connection) throws SQLException
	{
		MailAdminConfig pattern = new MailAdminConfig();
		pattern.setOrgId(orgId);
		List<MailAdminConfig> found = find(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Writes the settings of the organisation, inserting them if it has none yet.
	 *
	 * @return the id of the settings
	 */
	public Long save(MailAdminConfig config, Connection connection) throws SQLException, ConfigException, QueryException
	{
		MailAdminConfig existing = findByOrgId(config.getOrgId(), connection);
		if (existing == null)
		{
			insert(config, connection);
			// The id is read back from config after the insert.
			return config.getId();
		}
		// The update is narrowed to the existing row by its id, so the stored row keeps that id.
		MailAdminConfig where = new MailAdminConfig();
		where.setId(existing.getId());
		update(config, where, connection);
		return existing.getId();
	}
}
