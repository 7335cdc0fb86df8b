package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocument;

/**
 * <p>A document of a portfolio as a step shows it: whether the step's signers may sign it.
 */
public class StepDocument extends WorkflDocument
{
	private static final long serialVersionUID = 1L;

	private boolean signableInStep;

	/**
	 * The document (its values copied) as the step shows it.
	 */
	public StepDocument(WorkflDocument document, boolean signableInStep)
	{
		BaseDao.copyFields(document, this, false);
		// Set explicitly after the copy, so the step document always carries the document's id.
		setId(document.getId());
		this.signableInStep = signableInStep;
	}

	public boolean isSignableInStep()
	{
		return signableInStep;
	}
}
