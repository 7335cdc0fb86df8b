/*
 * Records a filled-in form, linked to its definition by formId, the only attribute defAttributes
 * reports.
 */
package welroren.forms.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A filled-in instance of a form.
 */
public class FormInstance extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "formId" };

	/**
	 * Null until set; it is not checked here.
	 */
	private Long formId;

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
}
