package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SmtpSignClients;

/**
 * Data access for the clients of the SMTP signing gateway; each belongs to the settings with configId.
 */
public class SmtpSignClientsDao extends BaseDao<SmtpSignClients>
{
	public SmtpSignClientsDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SmtpSignClients newEntity()
	{
		return new SmtpSignClients();
	}

	/**
	 * Matches rows by the configId set on an otherwise blank pattern.
	 */
	public List<SmtpSignClients> findByConfigId(Long configId, Connection connection) throws SQLException
	{
		SmtpSignClients pattern = new SmtpSignClients();
		pattern.setConfigId(configId);
		return find(pattern, connection);
	}

	/**
	 * Replaces the entries of the settings by the given ones.
	 */
	public void saveAll(List<SmtpSignClients> entries, Long configId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		SmtpSignClients pattern = new SmtpSignClients();
		pattern.setConfigId(configId);
		// The delete runs before the inserts, so the stored clients end up exactly the given list;
		// an empty list removes them all.
		delete(pattern, connection);
		for (SmtpSignClients entry : entries)
		{
			// Each entry is tied to configId, overriding any configId it already carried.
			entry.setConfigId(configId);
			insert(entry, connection);
		}
	}
}
