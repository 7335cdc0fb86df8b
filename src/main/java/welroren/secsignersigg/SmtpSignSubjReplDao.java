package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SmtpSignSubjRepl;

/**
 * Data access for the subject replacements of the SMTP signing gateway; each belongs to the settings with configId.
 */
public class SmtpSignSubjReplDao extends BaseDao<SmtpSignSubjRepl>
{
	public SmtpSignSubjReplDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SmtpSignSubjRepl newEntity()
	{
		return new SmtpSignSubjRepl();
	}

	/**
	 * Matches rows by the configId set on an otherwise blank pattern.
	 */
	public List<SmtpSignSubjRepl> findByConfigId(Long configId, Connection connection) throws SQLException
	{
		SmtpSignSubjRepl pattern = new SmtpSignSubjRepl();
		pattern.setConfigId(configId);
		return find(pattern, connection);
	}

	/**
	 * Replaces the entries of the settings by the given ones.
	 */
	public void saveAll(List<SmtpSignSubjRepl> entries, Long configId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		SmtpSignSubjRepl pattern = new SmtpSignSubjRepl();
		pattern.setConfigId(configId);
		// The delete runs before the inserts, so the stored replacements end up exactly the given
		// list; an empty list removes them all.
		delete(pattern, connection);
		for (SmtpSignSubjRepl entry : entries)
		{
			// Each entry is tied to configId, overriding any configId it already carried.
			entry.setConfigId(configId);
			insert(entry, connection);
		}
	}
}
