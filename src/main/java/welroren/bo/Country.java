/*
 * A record whose only listed attribute is name, which no field declared in this class holds.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A country.
 */
public class Country extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "name" };


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
