/*
 * Defines a Stripe transaction type whose only listed attribute is name, which has no field in
 * this class.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A type of Stripe transaction.
 */
public class StripeTAType extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "name" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
