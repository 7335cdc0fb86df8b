package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflProcurePttrn;

/**
 * <p>Data access for procuration patterns.
 */
public class ProcurationDao extends BaseDao<WflProcurePttrn>
{
	public ProcurationDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WflProcurePttrn newEntity()
	{
		return new WflProcurePttrn();
	}

	/**
	 * The procuration of the workflow with the id, or null.
	 */
	public WflProcurePttrn load(Long id, Long workflowId, Connection connection) throws SQLException, ConfigException
	{
		// Both the id and the workflow id are matched, so an id belonging to another workflow
		// gives null.
		WflProcurePttrn pattern = new WflProcurePttrn();
		pattern.setId(id);
		pattern.setWorkflowId(workflowId);
		List<WflProcurePttrn> found = find(pattern, connection);
		// If several rows match, only the first counts.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The procuration of the workflow for the principal, or null.
	 */
	public WflProcurePttrn findByPrincipal(String principal, Long workflowId, Connection connection) throws SQLException
	{
		WflProcurePttrn pattern = new WflProcurePttrn();
		pattern.setPrincipal(principal);
		pattern.setWorkflowId(workflowId);
		// Matched on both principal and workflow; only the first match counts.
		List<WflProcurePttrn> found = find(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * @throws ConfigException if the workflow has no procuration with the id
	 */
	public void checkExists(Long id, Long workflowId, Connection connection) throws SQLException, ConfigException
	{
		// Turns a missing procuration into a ConfigException for callers that need one to exist.
		if (load(id, workflowId, connection) == null)
		{
			throw new ConfigException("There is no procuration with ID '" + id + "' for workflow '" + workflowId + "'.");
		}
	}
}
