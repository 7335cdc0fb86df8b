package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflowContext;

/**
 * <p>Data access for the workflow contexts of orgs.
 */
public class WorkflowContextDao extends BaseDao<WorkflowContext>
{
	public WorkflowContextDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflowContext newEntity()
	{
		return new WorkflowContext();
	}

	/**
	 * The context with the id in the org (any org when the org id is null).
	 *
	 * @return null when the id is null (no context)
	 * @throws ConfigException when the org has no context with the id
	 */
	public WorkflowContext findContext(Long contextId, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		if (contextId == null)
		{
			return null;
		}
		WorkflowContext pattern = new WorkflowContext();
		pattern.setId(contextId);
		// With a null org ID the pattern does not restrict the org, so a context of any org
		// matches.
		pattern.setOrgId(orgId);
		// The ConfigException names both the org ID and the context ID.
		return requireSingleResult(find(pattern, connection), "workflow contexts with ID '" + contextId + "'", orgId,
				() -> new ConfigException("The org with ID '" + orgId + "' has no workflow context with ID '" + contextId + "'."));
	}

	/**
	 * The contexts of the org, which each of its users may use, in the order of their index.
	 *
	 * @param userId the user whose menu is built
	 * @param session the user's session
	 */
	public List<WorkflowContext> getContexts(Long userId, Long orgId, ApplicationSession session, Connection connection)
			throws SQLException, ConfigException, QueryException
	{
		// Filtered by org only and sorted by contextIndex, so the menu order follows the stored
		// index.
		WorkflowContext pattern = new WorkflowContext();
		pattern.setOrgId(orgId);
		pattern.setOrderBy("contextIndex");
		return find(pattern, connection);
	}
}
