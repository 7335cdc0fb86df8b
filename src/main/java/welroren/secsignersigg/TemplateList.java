package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.Workflow;

/**
 * <p>The workflow templates a user may use, as cached by {@link TemplateDocumentService}.
 */
public final class TemplateList
{
	private final List<Workflow> workflows;

	private TemplateList(List<Workflow> workflows)
	{
		// A copy, so the cached list is immune to the caller's later changes and cannot be changed
		// through getWorkflows. A null list fails here.
		this.workflows = Collections.unmodifiableList(new ArrayList<>(workflows));
	}

	public static TemplateList fromWorkflows(List<Workflow> workflows)
	{
		return new TemplateList(workflows);
	}

	public List<Workflow> getWorkflows()
	{
		return workflows;
	}
}
