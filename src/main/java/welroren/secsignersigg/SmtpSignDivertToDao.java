package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SmtpSignDivertTo;

/**
 * Data access for the diversions of the SMTP signing gateway; each belongs to the settings with configId.
 */
public class SmtpSignDivertToDao extends BaseDao<SmtpSignDivertTo>
{
	public SmtpSignDivertToDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SmtpSignDivertTo newEntity()
	{
		return new SmtpSignDivertTo();
	}

	/**
	 * Matches rows by the configId set on an otherwise blank pattern.
	 */
	public List<SmtpSignDivertTo> findByConfigId(Long configId, Connection connection) throws SQLException
	{
		SmtpSignDivertTo pattern = new SmtpSignDivertTo();
		pattern.setConfigId(configId);
		return find(pattern, connection);
	}

	/**
	 * Replaces the entries of the settings by the given ones.
	 */
	public void saveAll(List<SmtpSignDivertTo> entries, Long configId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		SmtpSignDivertTo pattern = new SmtpSignDivertTo();
		pattern.setConfigId(configId);
		// The delete runs before the inserts, so the stored diversions end up exactly the given
		// list; an empty list removes them all.
		delete(pattern, connection);
		for (SmtpSignDivertTo entry : entries)
		{
			// Each entry is tied to configId, overriding any configId it already carried.
			entry.setConfigId(configId);
			insert(entry, connection);
		}
	}
}
