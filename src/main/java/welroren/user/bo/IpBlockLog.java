package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An entry of the IP blocker log.
 */
public class IpBlockLog extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Empty, so defAttributes names no attribute for a log entry.
	 */
	private static final String[] attributeNames = {};

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
