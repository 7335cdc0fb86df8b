package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.pintan.bo.Pin;

/**
 * Data access for the PIN/TAN accounts of user ids.
 */
public class PinRepository extends BaseDao<Pin>
{
	public PinRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected Pin newEntity()
	{
		return new Pin();
	}

	/**
	 * The PIN/TAN account of the user id in the organisation, or null.
	 */
	public Pin findPin(Long userIdId, Long orgId, Connection connection) throws SQLException
	{
		Pin pattern = new Pin();
		pattern.setUserIdId(userIdId);
		pattern.setOrgId(orgId);
		List<Pin> found = find(pattern, connection);
		// The first match is returned if several accounts share the user id and org. No match
		// gives null rather than an exception.
		return found.isEmpty() ? null : found.get(0);
	}
}
