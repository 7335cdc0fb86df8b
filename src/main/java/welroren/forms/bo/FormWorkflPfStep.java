/*
 * Pairs a form instance id with a workflow portfolio step id, both nullable Longs with plain
 * accessors, and reports the names formInstanceId then pfStepId from one shared static array
 * through defAttributes.
 */
package welroren.forms.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Links a form instance to a step of a workflow portfolio.
 */
public class FormWorkflPfStep extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "formInstanceId", "pfStepId" };

	private Long formInstanceId;
	private Long pfStepId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getFormInstanceId()
	{
		return formInstanceId;
	}

	public void setFormInstanceId(Long formInstanceId)
	{
		this.formInstanceId = formInstanceId;
	}

	public Long getPfStepId()
	{
		return pfStepId;
	}

	public void setPfStepId(Long pfStepId)
	{
		this.pfStepId = pfStepId;
	}
}
