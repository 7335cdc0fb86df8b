/*
 * Describes a form definition whose single reported attribute is its name, as listed in
 * attributeNames.
 */
package welroren.forms.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A form definition.
 */
public class Form extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "name" };


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
