package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflEmailHistory;

/**
 * <p>Writes the history of the workflow mails sent (WflEmailHistory), a row per mail and
 * attachment.
 */
public class EmailHistoryWriter extends BaseDao<WflEmailHistory>
{
	public EmailHistoryWriter(RequestContext requestContext)
	{
		super(requestContext, DbContext.current());
	}

	@Override
	protected WflEmailHistory newEntity()
	{
		return new WflEmailHistory();
	}

	/**
	 * Stores the row; a row without reason gets the name of its kind of mail as its reason.
	 *
	 * @throws ConfigException if the row cannot be stored
	 */
	public void save(WflEmailHistory entry, Connection connection) throws ConfigException
	{
		// An explicit reason is kept. Otherwise the reason is the kind's name, e.g. status 9 gives
		// "CLOSURE"; an unknown or null status gives "mail".
		if (entry.getReason() == null)
		{
			EmailHistoryType type = EmailHistoryType.fromCode(entry.getStatus());
			entry.setReason(type == null ? "mail" : type.name());
		}
		try
		{
			insert(entry, connection);
		}
		catch (SQLException | QueryException e)
		{
			// Both failure kinds are wrapped so callers handle only ConfigException. The recipient
			// address goes into the message.
			throw new ConfigException("Cannot write the mail to " + entry.getEmailAddress() + " to the history: " + e.getMessage(), e);
		}
	}
}
