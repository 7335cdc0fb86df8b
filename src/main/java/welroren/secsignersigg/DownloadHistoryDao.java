package welroren.secsignersigg;

import welroren.workflow.bo.PflDwnldHistory;

/**
 * <p>Data access for the records of portfolio document downloads.
 */
public class DownloadHistoryDao extends BaseDao<PflDwnldHistory>
{
	public DownloadHistoryDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected PflDwnldHistory newEntity()
	{
		return new PflDwnldHistory();
	}
}
