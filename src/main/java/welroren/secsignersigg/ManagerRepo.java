/*
 * Binds PortfolioMemberRepo to WorkflPfManager rows and passes the base class the member kind
 * "manager". newMember returns a manager entry that carries only the given portfolio id.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPfManager;

/**
 * <p>Data access for the managers of portfolios.
 */
public class ManagerRepo extends PortfolioMemberRepo<WorkflPfManager>
{
	public ManagerRepo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext, "manager");
	}

	@Override
	protected WorkflPfManager newEntity()
	{
		return new WorkflPfManager();
	}

	@Override
	protected WorkflPfManager newMember(Long portfolioId)
	{
		WorkflPfManager entry = new WorkflPfManager();
		entry.setPortfolioId(portfolioId);
		return entry;
	}
}
