/*
 * Ties BaseDao to WorkflDocPattern rows; DocumentTypeChecker calls its find with a pattern holding
 * only a name, then matches each result's workflow org.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocPattern;

/**
 * <p>Data access for document patterns.
 */
public class DocumentPatternDao extends BaseDao<WorkflDocPattern>
{
	public DocumentPatternDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflDocPattern newEntity()
	{
		// A new instance on each call, so no pattern object is shared between callers.
		return new WorkflDocPattern();
	}
}
