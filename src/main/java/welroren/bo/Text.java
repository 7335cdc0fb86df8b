package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A text key; its texts per language are SecTranslation rows.
 */
public class Text extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Empty array, so defAttributes reports no attributes for a text key.
	 */
	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
