package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SmtpSignConfig;

/**
 * Data access for the SMTP signing gateway settings of organisations.
 */
public class SmtpSignConfigDao extends BaseDao<SmtpSignConfig>
{
	public SmtpSignConfigDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SmtpSignConfig newEntity()
	{
		return new SmtpSignConfig();
	}

	public SmtpSignConfig findByOrgId(Long orgId, Connection connection) throws SQLException
	{
		SmtpSignConfig pattern = new SmtpSignConfig();
		pattern.setOrgId(orgId);
		List<SmtpSignConfig> found = find(pattern, connection);
		// If an org has several rows, only the first one found is used.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Inserts and returns the settings of an organisation that has none.
	 */
	public SmtpSignConfig createDefault(Long orgId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		SmtpSignConfig config = new SmtpSignConfig();
		config.setOrgId(orgId);
		// The new row carries only orgId; every other field keeps the value a new SmtpSignConfig
		// starts with.
		insert(config, connection);
		return config;
	}

	/**
	 * Writes the settings of the organisation, inserting them if it has none yet.
	 *
	 * @return the id of the settings
	 */
	public Long save(SmtpSignConfig config, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// The row is located by orgId, not by the id on config, so an id sent by the caller does
		// not choose which row is written.
		SmtpSignConfig existing = findByOrgId(config.getOrgId(), connection);
		if (existing == null)
		{
			insert(config, connection);
			return config.getId();
		}
		SmtpSignConfig where = new SmtpSignConfig();
		where.setId(existing.getId());
		// The update is keyed by the stored id, and that stored id is what this path returns.
		update(config, where, connection);
		return existing.getId();
	}
}
