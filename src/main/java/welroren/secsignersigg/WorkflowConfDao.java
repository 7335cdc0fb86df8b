package welroren.secsignersigg;

import java.util.HashMap;

import welroren.workflow.bo.WorkflowConf;

/**
 * <p>Data access for the workflow configurations of orgs.
 */
public class WorkflowConfDao extends BaseDao<WorkflowConf>
{
	public WorkflowConfDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflowConf newEntity()
	{
		return new WorkflowConf();
	}

	/** The virus scan timeout in minutes when the org sets none: no waiting for a virus scan. */
	public static final long DEFAULT_VIRUS_SCAN_TIMEOUT = 0;

	/** The time in milliseconds the virus scanner is given after an upload when the org sets none. */
	public static final long defaultWaitMillis = 5000;

	/**
	 * The configuration of an org that stores none: all columns unset, no settings.
	 */
	public static WorkflowConf createDefault(Long orgId)
	{
		// Only the org ID is set, so inserting this object (as upsertConfig does) gives a row with
		// every other column unset; values is an empty map, not null.
		WorkflowConf conf = new WorkflowConf();
		conf.setOrgId(orgId);
		conf.setValues(new HashMap<>());
		return conf;
	}
}
