/*
 * Carries no attributes of its own; defAttributes returns an empty name list for a form field.
 */
package welroren.forms.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A field of a form.
 */
public class Field extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
