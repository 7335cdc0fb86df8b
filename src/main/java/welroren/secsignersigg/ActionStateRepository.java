package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.user.bo.ActionState;

/**
 * Data access for the states of the actions of users, one per action type and user.
 */
public class ActionStateRepository extends BaseDao<ActionState>
{
	public ActionStateRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ActionState newEntity()
	{
		return new ActionState();
	}

	/**
	 * The state of the action type for the user, or null if none was stored.
	 */
	public ActionState findState(Long actionTypeId, Long userIdId, Connection connection) throws SQLException
	{
		ActionState pattern = newEntity();
		pattern.setActionTypeId(actionTypeId);
		pattern.setUserIdId(userIdId);
		List<ActionState> found = find(pattern, connection);
		// If several rows match the pair, the first one returned is used.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Stores whether the action applies to the user, inserting the user's state if there is none.
	 */
	public void saveState(Long actionTypeId, Long userIdId, boolean active, Connection connection) throws SQLException, ConfigException, QueryException
	{
		ActionState existing = findState(actionTypeId, userIdId, connection);
		// Holds the values to write; on the update path only the active flag is set on it.
		ActionState state = newEntity();
		state.setActive(active);
		if (existing == null)
		{
			state.setActionTypeId(actionTypeId);
			state.setUserIdId(userIdId);
			// The change date is set only when the row is created.
			state.setDateChanged(new Date());
			insert(state, connection);
			return;
		}
		// The update targets the existing row by its id alone, not by type and user.
		ActionState where = newEntity();
		where.setId(existing.getId());
		update(state, where, connection);
	}
}
