package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.bo.Org;
import welroren.user.bo.ActionType;
import welroren.user.bo.UserId;

/**
 * <p>Runs actions (the mail rules of an org) for users: each callback decides whether its action
 * applies to a user, and the decision is stored as the user's {@link welroren.user.bo.ActionState}
 * of the callback's {@link ActionType}. The work is done on the caller's connection; the caller
 * commits it.
 *
 * <p>A user whose callback fails keeps the state stored before; the failure is logged and the
 * other users and callbacks are run all the same.
 */
public class ActionProcessor
{
	private final ActionTypeRepository actionTypeRepository;
	private final ActionStateRepository actionStateRepository;
	private final UserIdRepository userIdRepository;
	private final OrgHierarchy orgHierarchy;

	/**
	 * @param context the server's context, from which the callbacks read the org settings
	 */
	public ActionProcessor(ActionTypeRepository actionTypeRepository, ActionStateRepository actionStateRepository, UserIdRepository userIdRepository, OrgHierarchy orgHierarchy, RequestContext context)
	{
		this.actionTypeRepository = actionTypeRepository;
		this.actionStateRepository = actionStateRepository;
		this.userIdRepository = userIdRepository;
		this.orgHierarchy = orgHierarchy;
	}

	/**
	 * Runs the callbacks for the user; an unknown user has nothing to run.
	 *
	 * @throws ServiceStateException if the database cannot be read or written
	 */
	public void run(Long userIdId, List<ActionCallback> callbacks, Connection connection)
	{
		try
		{
			UserId user = userIdRepository.findById(userIdId, connection);
			if (user != null)
			{
				// Wrapped in a one-element list so single-user and org runs share runForUsers.
				runForUsers(List.of(user), callbacks, connection);
			}
		}
		catch (SQLException | ConfigException | QueryException e)
		{
			// Only database and configuration failures reach here; callback failures are caught
			// per user inside runForUsers.
			throw new ServiceStateException("Cannot run the actions of user " + userIdId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Re-runs the callbacks for all users of the org and of its tenants, whose settings may follow
	 * the org's.
	 *
	 * @throws ServiceStateException if the database cannot be read or written
	 */
	public void process(Long orgId, List<ActionCallback> callbacks, Connection connection)
	{
		try
		{
			List<Long> orgIds = new ArrayList<>();
			// The org itself comes first, then its tenants, so its users are processed before
			// theirs.
			orgIds.add(orgId);
			for (Org tenant : orgHierarchy.findTenantsByOrgId(orgId, connection))
			{
				orgIds.add(tenant.getId());
			}
			List<UserId> users = new ArrayList<>();
			for (Long id : orgIds)
			{
				UserId pattern = new UserId();
				pattern.setOrgId(id);
				// A pattern with only the org id set matches every user of that org.
				users.addAll(userIdRepository.find(pattern, connection));
			}
			Log.debug("Running " + callbacks.size() + " action(s) for " + users.size() + " user(s) of org " + orgId);
			// An org without users still creates each callback's action type.
			runForUsers(users, callbacks, connection);
		}
		catch (SQLException | ConfigException | QueryException e)
		{
			throw new ServiceStateException("Cannot run the actions of org " + orgId + ": " + e.getMessage(), e);
		}
	}

	private void runForUsers(List<UserId> users, List<ActionCallback> callbacks, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// Callbacks run in list order, and each callback finishes all users before the next one
		// starts.
		for (ActionCallback callback : callbacks)
		{
			// Created on first use, so a new callback name needs no setup; a failure here aborts
			// the whole run, unlike a failing callback.
			ActionType type = actionTypeRepository.findOrCreate(callback.getActionName(), connection);
			for (UserId user : users)
			{
				boolean active;
				try
				{
					active = callback.appliesTo(user);
				}
				catch (Exception e)
				{
					Log.error(e, "Action " + callback.getActionName() + " failed for user " + user.getId() + ": " + e.getMessage());
					continue;
				}
				// False is written as well, so a user the action no longer applies to is switched
				// off.
				actionStateRepository.saveState(type.getId(), user.getId(), active, connection);
			}
		}
	}
}
