package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.AuditEntry;

/**
 * <p>The audit log of the server's checks and archive operations: each entry has its code, its
 * message and the org, and may name the object it refers to (its id and type).
 */
public class AuditLog extends BaseDao<AuditEntry>
{
	public AuditLog(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected AuditEntry newEntity()
	{
		return new AuditEntry();
	}

	/**
	 * Writes an entry.
	 */
	public void a(Connection connection, long code, String message, Long orgId) throws SQLException, ConfigException
	{
		// An entry without a reference has both refId and refType null.
		a(connection, code, message, null, null, orgId);
	}

	/**
	 * Writes an entry that refers to an object.
	 *
	 * @param refId   the id of the object
	 * @param refType the type of the object, e.g. UserID
	 */
	public void a(Connection connection, long code, String message, Long refId, String refType, Long orgId) throws SQLException, ConfigException
	{
		AuditEntry entry = new AuditEntry();
		entry.setCode(code);
		// Messages longer than 4000 characters keep only their first 4000; null stays null.
		entry.setMessage(null != message && message.length() > 4000 ? message.substring(0, 4000) : message);
		entry.setRefId(refId);
		entry.setRefType(refType);
		entry.setOrgId(orgId);
		try
		{
			insert(entry, connection);
		}
		catch (QueryException e)
		{
			// The insert failure is rethrown as a ConfigException, with the original as its cause.
			throw new ConfigException("Cannot write the audit log: " + e.getMessage(), e);
		}
	}
}
