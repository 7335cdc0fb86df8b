package welroren.secsignersigg;

import welroren.workflow.bo.WorkflowPreset;

/**
 * <p>Data access for the workflow presets of orgs.
 */
public class WorkflowPresetDao extends BaseDao<WorkflowPreset>
{
	/**
	 * This class holds no state of its own; both contexts go to BaseDao.
	 */
	public WorkflowPresetDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflowPreset newEntity()
	{
		return new WorkflowPreset();
	}
}
