/*
 * A record whose one listed attribute is name, which no field declared in this class holds.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Type of email groups (see EMailGroupTypeDao.SignerType).
 */
public class EMailGroupType extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "name" };


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
