package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.RemSigProvAccnt;

/**
 * Data access for the users' accounts at remote signature providers (RemSigProvAccnt): the user
 * name (and password) or the identity id a user signs under at the provider, and his mobile number.
 */
public class RemoteSigAccountDao extends BaseDao<RemSigProvAccnt>
{
	public RemoteSigAccountDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected RemSigProvAccnt newEntity()
	{
		return new RemSigProvAccnt();
	}

	/**
	 * The name the account's user signs under at the provider: the user name, else the identity
	 * id; null without an account.
	 */
	public static String getSignerName(RemSigProvAccnt account)
	{
		if (account == null)
		{
			return null;
		}
		// A user name that is not empty wins; otherwise the identity id is returned as it is.
		return StringUtils.isNotEmpty(account.getUsername()) ? account.getUsername() : account.getIdentifierId();
	}

	/**
	 * Checks that the account of the id is stored.
	 *
	 * @throws PortalException (412) if it is not: the user has to register at the provider first
	 */
	public RemSigProvAccnt verifyAccount(Long id, Connection connection) throws SQLException, PortalException
	{
		// 412 rather than 404: the account is a condition the user meets by registering at the
		// provider.
		RemSigProvAccnt account = findById(id, connection);
		if (account == null)
		{
			throw new PortalException("The remote signature provider account with ID '" + id + "' does not exist.", 412);
		}
		return account;
	}
}
