package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

/**
 * <p>What one org of a hierarchy (an organisation and its tenants) sees of the users and groups
 * found in a search: its own users and groups. A search in an org sees into that org, the org's
 * tenants and the organisation it is a tenant of; any other org sees nothing of it.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class VisibilityService
{
	@Inject
	private Connection connection;

	/**
	 * Whether the user (SecSign ID name) belongs to the visible org.
	 *
	 * @param visibleOrgId the org whose view is wanted
	 * @param orgId the org searched in
	 */
	public boolean isUserVisible(Integer visibleOrgId, String userName, Long orgId) throws SQLException, ConfigException
	{
		// When the orgs are not related, the result is false before any lookup is made.
		Long visible = reachable(visibleOrgId, orgId);
		return visible != null && DaoFactory.getDao(SecSignIdDao2.class).findByName(userName, visible, false, connection) != null;
	}

	/**
	 * Whether the visible org has a user group or an external user group of the name.
	 *
	 * @param visibleOrgId the org whose view is wanted
	 * @param orgId the org searched in
	 */
	public boolean isGroupVisible(Integer visibleOrgId, String groupName, Long orgId) throws SQLException, ConfigException
	{
		Long visible = reachable(visibleOrgId, orgId);
		// A match on either the user groups or the external user groups is enough.
		return visible != null && (DaoFactory.getDao(UserGroupDao2.class).findByName(groupName, visible, connection) != null
			|| DaoFactory.getDao(ExtUserGroupDao.class).findByName(groupName, visible, connection) != null);
	}

	/**
	 * The visible org when a search in the org may see into it, else null.
	 */
	private Long reachable(Integer visibleOrgId, Long orgId)
	{
		// A missing org on either side means nothing is visible.
		if (visibleOrgId == null || orgId == null)
		{
			return null;
		}
		Long visible = visibleOrgId.longValue();
		// Three relations are reachable: the same org, the visible org being a tenant of the
		// searched org, or the searched org being a tenant of the visible org. Two tenants of one
		// organisation do not see each other.
		boolean reachable = visible.equals(orgId) || Objects.equals(OrgHierarchy.getParent(visible, connection), orgId)
			|| visible.equals(OrgHierarchy.getParent(orgId, connection));
		return reachable ? visible : null;
	}
}
