package welroren.secsignersigg;

import welroren.workflow.bo.Workflow;

/**
 * <p>Data access for workflow templates.
 */
public class WorkflowDao extends BaseDao<Workflow>
{
	public WorkflowDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected Workflow newEntity()
	{
		return new Workflow();
	}

	/**
	 * A workflow for storing changes by the user.
	 */
	public static Workflow newWorkflow(Long modifiedBy, Long userId)
	{
		Workflow workflow = new Workflow();
		// The modifier and the owning user are set separately and may differ.
		workflow.setModifiedBy(modifiedBy);
		workflow.setUserId(userId);
		return workflow;
	}

	/**
	 * Whether the user created the workflow.
	 */
	public static boolean isCreator(Long userId, Workflow workflow)
	{
		// A null user or workflow gives false, and a workflow without a user ID never matches.
		return userId != null && workflow != null && userId.equals(workflow.getUserId());
	}

	/**
	 * The org's workflows (not deleted) of the short name; with published, only those published (or
	 * not).
	 */
	public java.util.List<Workflow> findByShortname(String shortName, Boolean published, Long orgId, java.sql.Connection connection) throws java.sql.SQLException
	{
		Workflow pattern = new Workflow();
		pattern.setShortName(shortName);
		pattern.setPublished(published);
		pattern.setOrgId(orgId);
		java.util.List<Workflow> found = new java.util.ArrayList<>();
		for (Workflow workflow : find(pattern, connection))
		{
			// Deleted workflows are removed in memory after the query; a null deleted flag counts
			// as not deleted.
			if (!Boolean.TRUE.equals(workflow.isDeleted()))
			{
				found.add(workflow);
			}
		}
		return found;
	}
}
