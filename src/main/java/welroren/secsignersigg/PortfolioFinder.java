package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflowContext;

/**
 * <p>Finds the workflow context (the kind of portfolio) an uploaded file is mapped to by name.
 */
public class PortfolioFinder extends BaseDao<WorkflowContext>
{
	public PortfolioFinder(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflowContext newEntity()
	{
		return new WorkflowContext();
	}

	/**
	 * The org's workflow context with the name.
	 *
	 * @throws PortalException (404) if the org has none of the name
	 */
	public WorkflowContext find(String name, Long orgId, Connection connection) throws SQLException, PortalException
	{
		WorkflowContext pattern = newEntity();
		pattern.setName(name);
		pattern.setOrgId(orgId);
		List<WorkflowContext> found = find(pattern, connection);
		if (found.isEmpty())
		{
			// The 404 also carries the name that was looked for.
			throw new PortalException("There is no workflow context '" + name + "'.", 404, name);
		}
		// When several contexts match, the first one that find returns is taken.
		return found.get(0);
	}
}
