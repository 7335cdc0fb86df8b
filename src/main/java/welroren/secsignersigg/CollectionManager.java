package welroren.secsignersigg;

/**
 * <p>Holds the server's collections of portfolios.
 */
public class CollectionManager
{
	/**
	 * Created once per manager and never replaced, so all callers share this instance.
	 */
	private final WorkflowCollection workflowCollection = new WorkflowCollection();

	/**
	 * The collections of running portfolios by workflow template.
	 */
	public WorkflowCollection getWorkflowCollection()
	{
		return workflowCollection;
	}
}
