package welroren.secsignersigg;

import welroren.workflow.bo.FormHistory;

/**
 * <p>Data access for the history of form field values.
 */
public class FormHistoryQuery extends BaseDao<FormHistory>
{
	public FormHistoryQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	/**
	 * Returns a fresh instance on each call, so callers never share one entity.
	 */
	@Override
	protected FormHistory newEntity()
	{
		return new FormHistory();
	}
}
