package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;

/**
 * <p>Whether users and user groups may perform a workflow action: an action the org's workflow
 * configuration allows, by a user or group of that org.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class ActionPermissions
{
	@Inject
	private Connection connection;

	@Inject
	private WorkflowConfigService configs;

	/**
	 * Whether the user (the id of his SecSign ID, which is his user's id) may perform the action in
	 * the org.
	 */
	public boolean isUserAllowed(Integer actionId, Long secSignIdId, Long orgId) throws SQLException
	{
		// A null id skips the lookup, so the answer is false without a query.
		SecSignID user = secSignIdId == null ? null : DaoFactory.getDao(SecSignIdDao2.class).findByUserIdId(secSignIdId, connection);
		// The user's own org must equal orgId; a user of another org is denied even where that
		// org's configuration allows the action.
		return user != null && orgId != null && orgId.equals(user.getOrgId()) && configs.getConfig(orgId).isActionAllowed(actionId.intValue());
	}

	/**
	 * Whether the members of the user group may perform the action in the org.
	 */
	public boolean isGroupAllowed(Integer actionId, Long userGroupId, Long orgId) throws SQLException
	{
		// Same rule as for users: the group must belong to orgId before the org's configuration is
		// asked.
		UserGroup group = userGroupId == null ? null : DaoFactory.getDao(UserGroupDao2.class).findById(userGroupId, connection);
		return group != null && orgId != null && orgId.equals(group.getOrgId()) && configs.getConfig(orgId).isActionAllowed(actionId.intValue());
	}
}
