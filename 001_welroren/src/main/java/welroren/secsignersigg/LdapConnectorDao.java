package welroren.secsignersigg;

import welroren.mobile.bo.ExtLdapDir;

/**
 * DAO for the LDAP directories (ExtLdapDir).
 */
public class LdapConnectorDao extends BaseDao<ExtLdapDir>
{
	public LdapConnectorDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected ExtLdapDir newEntity()
	{
		return new ExtLdapDir();
	}
}
