/*
 * Pairs a workflow template step id with a form id, both nullable Longs with plain accessors, and
 * reports the names stepId then formId from one shared static array through defAttributes.
 */
package welroren.forms.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Links a form to a step of a workflow template.
 */
public class FormWorkflowStep extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "stepId", "formId" };

	private Long stepId;
	private Long formId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getStepId()
	{
		return stepId;
	}

	public void setStepId(Long stepId)
	{
		this.stepId = stepId;
	}

	public Long getFormId()
	{
		return formId;
	}

	public void setFormId(Long formId)
	{
		this.formId = formId;
	}
}
