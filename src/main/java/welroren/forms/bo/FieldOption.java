/*
 * Ties an option to the form field it belongs to through fieldId, the one attribute defAttributes
 * reports.
 */
package welroren.forms.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An option of a form field.
 */
public class FieldOption extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "fieldId" };

	/**
	 * Null until the option is set to a field.
	 */
	private Long fieldId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getFieldId()
	{
		return fieldId;
	}

	public void setFieldId(Long fieldId)
	{
		this.fieldId = fieldId;
	}
}
