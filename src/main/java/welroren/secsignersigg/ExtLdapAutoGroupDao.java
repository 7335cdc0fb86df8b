/*
 * Gives BaseDao the empty ExtLdapAutoGroup entity it needs; every read and write comes from the
 * inherited BaseDao methods.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.ExtLdapAutoGroup;

/**
 * DAO for ExtLdapAutoGroup.
 */
public class ExtLdapAutoGroupDao extends BaseDao<ExtLdapAutoGroup>
{
	public ExtLdapAutoGroupDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ExtLdapAutoGroup newEntity()
	{
		return new ExtLdapAutoGroup();
	}
}
