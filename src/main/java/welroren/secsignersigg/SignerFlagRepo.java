package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * <p>The documents assigned to the signers of a portfolio step (a portfolio with document
 * assignment): the step's signable document accesses.
 */
public class SignerFlagRepo extends BaseDao<WorkflPfDocAccess>
{
	public SignerFlagRepo(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WorkflPfDocAccess newEntity()
	{
		return new WorkflPfDocAccess();
	}

	/**
	 * The ids of the documents the step's signers are to sign.
	 */
	public List<Long> findSignerIds(Connection connection, Long stepId) throws SQLException
	{
		// Never null: a step with no signable access gives an empty list.
		List<Long> ids = new ArrayList<>();
		for (WorkflPfDocAccess access : find(signable(stepId), connection))
		{
			// One id per access, so a document with several signable accesses in the step appears
			// more than once.
			ids.add(access.getDocumentId());
		}
		return ids;
	}

	/**
	 * Whether the step's signers have a document to sign.
	 */
	public boolean hasSignerFlag(Connection connection, Long stepId) throws SQLException
	{
		// Uses the same pattern as findSignerIds, so this is true exactly when that list is not
		// empty.
		return count(signable(stepId), connection) > 0;
	}

	private static WorkflPfDocAccess signable(Long stepId)
	{
		// Only the step id and the signable flag are set on the pattern.
		WorkflPfDocAccess pattern = new WorkflPfDocAccess();
		pattern.setPfStepId(stepId);
		pattern.setSignable(Boolean.TRUE);
		return pattern;
	}
}
