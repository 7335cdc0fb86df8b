package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A SecSign ID counted under an earlier licence.
 */
public class LicenceOldIds extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Lists no attributes of its own, so defAttributes returns an empty array.
	 */
	private static final String[] attributeNames = {};

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
