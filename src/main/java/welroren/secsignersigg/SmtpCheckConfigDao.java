package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SmtpCheckConfig;

/**
 * Data access for the SMTP signature check gateway settings of organisations.
 */
public class SmtpCheckConfigDao extends BaseDao<SmtpCheckConfig>
{
	public SmtpCheckConfigDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SmtpCheckConfig newEntity()
	{
		return new SmtpCheckConfig();
	}

	public SmtpCheckConfig findByOrgId(Long orgId, Connection connection) throws SQLException
	{
		SmtpCheckConfig pattern = new SmtpCheckConfig();
		pattern.setOrgId(orgId);
		List<SmtpCheckConfig> found = find(pattern, connection);
		// If an org has several rows, only the first one found is used.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Inserts and returns the settings of an organisation that has none.
	 */
	public SmtpCheckConfig createDefault(Long orgId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		SmtpCheckConfig config = new SmtpCheckConfig();
		config.setOrgId(orgId);
		// The new row carries only orgId; every other field keeps the value a new SmtpCheckConfig
		// starts with.
		insert(config, connection);
		return config;
	}

	/**
	 * Writes the settings of the organisation, inserting them if it has none yet.
	 *
	 * @return the id of the settings
	 */
	public Long save(SmtpCheckConfig config, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// The row is located by orgId, not by the id on config, so an id sent by the caller does
		// not choose which row is written.
		SmtpCheckConfig existing = findByOrgId(config.getOrgId(), connection);
		if (existing == null)
		{
			insert(config, connection);
			return config.getId();
		}
		SmtpCheckConfig where = new SmtpCheckConfig();
		where.setId(existing.getId());
		// The update is keyed by the stored id, and that stored id is what this path returns.
		update(config, where, connection);
		return existing.getId();
	}
}
