/*
 * Specializes the generic BaseDao for portfolios, adding nothing but the entity type; the request
 * and database contexts go straight to the base class.
 */
package welroren.secsignerext;

import welroren.secsignersigg.BaseDao;
import welroren.secsignersigg.DbContext;
import welroren.secsignersigg.RequestContext;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Reads the portfolios the views show.
 */
public class ViewDataLoader extends BaseDao<WorkflPortfolio> {

	public ViewDataLoader(RequestContext requestContext, DbContext dbContext) {
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPortfolio newEntity() {
		return new WorkflPortfolio();
	}
}
