package welroren.forms.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A value entered in a form field.
 */
public class FormFieldValue extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Empty array, so defAttributes reports no attributes for a field value.
	 */
	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
