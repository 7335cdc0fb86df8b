package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.RemoteSigHstry;

/**
 * Data access for the remote signature history.
 */
public class RemoteSigHistoryDao extends BaseDao<RemoteSigHstry>
{
	public RemoteSigHistoryDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected RemoteSigHstry newEntity()
	{
		return new RemoteSigHstry();
	}

	/**
	 * A new history entry of the user, not yet stored.
	 */
	public RemoteSigHstry createHistory(Long userId, Connection connection)
	{
		// Only built in memory; store writes it.
		RemoteSigHstry history = new RemoteSigHstry();
		history.setUserId(userId);
		return history;
	}

	/**
	 * Stores the entries; an entry without an organisation gets the given one.
	 */
	public void store(List<RemoteSigHstry> entries, Long orgId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		for (RemoteSigHstry entry : entries)
		{
			// An org already set on an entry is kept; the caller's entries are changed in place.
			if (entry.getOrgId() == null)
			{
				entry.setOrgId(orgId);
			}
			// Each entry is inserted on its own, so a failure leaves the entries before it
			// inserted unless the caller rolls back.
			insert(entry, connection);
		}
	}
}
