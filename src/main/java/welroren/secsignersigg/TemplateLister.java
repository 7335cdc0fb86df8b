package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.Workflow;

/**
 * <p>Lists the workflow templates of an org: all of them, or those a user may start a workflow
 * from.
 */
public final class TemplateLister
{
	private TemplateLister()
	{
	}

	/**
	 * The org's templates that are not deleted.
	 *
	 * @param user  the user who asks
	 * @throws PortalException (401) without a user
	 */
	public static List<Workflow> listAllTemplates(SecSignID user, Long orgId, RequestContext context, Connection connection)
			throws PortalException, SQLException, ConfigException
	{
		// Checked before any query.
		if (user == null)
		{
			throw new PortalException("The templates of org " + orgId + " are listed for logged-in users only.", 401);
		}
		Workflow pattern = new Workflow();
		pattern.setOrgId(orgId);
		pattern.setOrderBy("name");
		List<Workflow> templates = new ArrayList<>();
		for (Workflow template : new WorkflowDao(context, DbContext.current()).find(pattern, connection))
		{
			// A null deleted flag counts as not deleted.
			if (!Boolean.TRUE.equals(template.isDeleted()))
			{
				templates.add(template);
			}
		}
		return templates;
	}

	/**
	 * The org's templates the user may start a workflow from: those he made, and the published
	 * ones that are not restricted or whose access list names him or one of his user groups.
	 *
	 * @throws PortalException (401) without a user
	 */
	public static List<Workflow> listVisibleTemplates(SecSignID user, ApplicationSession session, Long orgId, RequestContext context,
			Connection connection) throws PortalException, SQLException, ConfigException
	{
		List<Workflow> templates = listAllTemplates(user, orgId, context, connection);
		Long userIdId = user.getUserIdId();
		// The user's groups are loaded once for all templates.
		Set<Long> groups = new UserGroupDao2(context, DbContext.current()).findGroupIdsOfUser(userIdId, connection);
		WorkflAccessDao accessDao = new WorkflAccessDao(context, DbContext.current());
		List<Workflow> visible = new ArrayList<>();
		for (Workflow template : templates)
		{
			// && binds tighter than ||. The creator sees all his templates, published or not;
			// others see published ones that are unrestricted or grant them access. A null
			// restricted flag counts as unrestricted.
			if (WorkflowDao.isCreator(userIdId, template) || Boolean.TRUE.equals(template.getPublished())
				&& (!Boolean.TRUE.equals(template.getRestricted()) || mayUse(template, userIdId, groups, accessDao, connection)))
			{
				visible.add(template);
			}
		}
		return visible;
	}

	/**
	 * One access query per published restricted template; stops at the first matching entry.
	 */
	private static boolean mayUse(Workflow template, Long userIdId, Set<Long> groups, WorkflAccessDao accessDao, Connection connection)
			throws SQLException
	{
		WorkflAccess pattern = new WorkflAccess();
		pattern.setWorkflowId(template.getId());
		for (WorkflAccess access : accessDao.find(pattern, connection))
		{
			// A null user id can match only through one of the user's groups.
			if (userIdId != null && userIdId.equals(access.getUserIdId()) || access.getUserGroupId() != null && groups.contains(access.getUserGroupId()))
			{
				return true;
			}
		}
		return false;
	}
}
