package welroren.secsignersigg;

import welroren.workflow.bo.WorkflProtConf;

/**
 * <p>Data access for the workflow protocol configurations of orgs.
 */
public class WorkflProtConfDao extends BaseDao<WorkflProtConf>
{
	public WorkflProtConfDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflProtConf newEntity()
	{
		return new WorkflProtConf();
	}

	/**
	 * The configuration of an org that stores none.
	 */
	public static WorkflProtConf getForOrg(Long orgId)
	{
		// Only the org id is set and every other setting keeps the entity's defaults; nothing is
		// read from or written to the database.
		WorkflProtConf conf = new WorkflProtConf();
		conf.setOrgId(orgId);
		return conf;
	}
}
