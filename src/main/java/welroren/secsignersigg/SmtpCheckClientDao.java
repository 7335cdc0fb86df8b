package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SmtpCheckClient;

/**
 * Data access for the clients ignored by the SMTP signature check gateway; each belongs to the settings with configId.
 */
public class SmtpCheckClientDao extends BaseDao<SmtpCheckClient>
{
	public SmtpCheckClientDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SmtpCheckClient newEntity()
	{
		return new SmtpCheckClient();
	}

	/**
	 * Matches rows by the configId set on an otherwise blank pattern.
	 */
	public List<SmtpCheckClient> findByConfigId(Long configId, Connection connection) throws SQLException
	{
		SmtpCheckClient pattern = new SmtpCheckClient();
		pattern.setConfigId(configId);
		return find(pattern, connection);
	}

	/**
	 * Replaces the entries of the settings by the given ones.
	 */
	public void saveAll(List<SmtpCheckClient> entries, Long configId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		SmtpCheckClient pattern = new SmtpCheckClient();
		pattern.setConfigId(configId);
		// The delete runs before the inserts, so the stored clients end up exactly the given list;
		// an empty list removes them all.
		delete(pattern, connection);
		for (SmtpCheckClient entry : entries)
		{
			// Each entry is tied to configId, overriding any configId it already carried.
			entry.setConfigId(configId);
			insert(entry, connection);
		}
	}
}
