/*
 * Carries no attributes of its own; defAttributes returns an empty name list for a form section.
 */
package welroren.forms.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A section of a form.
 */
public class FormSection extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
