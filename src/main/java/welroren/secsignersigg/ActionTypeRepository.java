package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.ActionType;

/**
 * Data access for the kinds of actions run for users; a kind is stored on its first use.
 */
public class ActionTypeRepository extends BaseDao<ActionType>
{
	public ActionTypeRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ActionType newEntity()
	{
		return new ActionType();
	}

	/**
	 * The action type of the name, stored first if there is none yet.
	 */
	public ActionType findOrCreate(String name, Connection connection) throws SQLException, ConfigException, QueryException
	{
		ActionType type = newEntity();
		type.setName(name);
		// Matched by name only.
		List<ActionType> found = find(type, connection);
		if (!found.isEmpty())
		{
			return found.get(0);
		}
		// The same entity is returned after insert and runForUsers reads its id, so insert must
		// fill that id in.
		insert(type, connection);
		return type;
	}
}
