/*
 * Binds BaseDao to Country: the constructor passes both contexts up, and newEntity gives a blank
 * Country.
 */
package welroren.secsignersigg;

import welroren.bo.Country;

/**
 * Data access for countries.
 */
public class CountryDao extends BaseDao<Country>
{
	public CountryDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected Country newEntity()
	{
		return new Country();
	}
}
