/*
 * Places a component on a form: formId names the form, sequence gives its position and required is
 * a Boolean flag; defAttributes reports these three.
 */
package welroren.forms.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A component placed on a form at a sequence number.
 */
public class FormComponent extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "formId", "sequence", "required" };

	private Long formId;
	/**
	 * A boxed Integer, so it is null when no position is set; nothing here checks for duplicates
	 * or negative numbers.
	 */
	private Integer sequence;
	private Boolean required;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getFormId()
	{
		return formId;
	}

	public void setFormId(Long formId)
	{
		this.formId = formId;
	}

	public Integer getSequence()
	{
		return sequence;
	}

	public void setSequence(Integer sequence)
	{
		this.sequence = sequence;
	}

	public Boolean getRequired()
	{
		return required;
	}

	public void setRequired(Boolean required)
	{
		this.required = required;
	}
}
