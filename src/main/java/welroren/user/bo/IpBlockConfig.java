package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Settings of the IP blocker.
 */
public class IpBlockConfig extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Empty, so defAttributes names no attribute for these settings.
	 */
	private static final String[] attributeNames = {};

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
