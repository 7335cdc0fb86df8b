/*
 * Binds the portfolio member data access to observer entities, supplying empty ones and new
 * members already linked to a portfolio.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPfObserver;

/**
 * <p>Data access for the observers of portfolios.
 */
public class ObserverRepo extends PortfolioMemberRepo<WorkflPfObserver>
{
	public ObserverRepo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext, "observer");
	}

	@Override
	protected WorkflPfObserver newEntity()
	{
		return new WorkflPfObserver();
	}

	@Override
	protected WorkflPfObserver newMember(Long portfolioId)
	{
		// Only the portfolio id is set here; every other field keeps its default.
		WorkflPfObserver entry = new WorkflPfObserver();
		entry.setPortfolioId(portfolioId);
		return entry;
	}
}
