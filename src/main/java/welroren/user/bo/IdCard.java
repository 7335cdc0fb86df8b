/*
 * Declares no attributes of its own: defAttributes returns an empty array and the class adds no
 * fields.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An identity card record.
 */
public class IdCard extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {};

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
