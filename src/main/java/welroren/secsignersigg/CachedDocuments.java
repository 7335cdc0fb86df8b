package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflDocument;

/**
 * <p>The documents of a portfolio, as a cache keeps them.
 */
public class CachedDocuments extends ArrayList<WorkflDocument>
{
	private static final long serialVersionUID = 1L;

	private CachedDocuments(List<WorkflDocument> documents)
	{
		// ArrayList's constructor copies the list, so later changes to the caller's list are not
		// seen.
		super(documents);
	}

	public static CachedDocuments of(List<WorkflDocument> documents)
	{
		return new CachedDocuments(documents);
	}
}
