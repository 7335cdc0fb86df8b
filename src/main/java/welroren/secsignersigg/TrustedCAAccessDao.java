/*
 * Stores and looks up which organisations may use which trusted CAs. Each link is a
 * TrustedCAAccess that carries only the CA id and the org id, built by one helper and passed to
 * the inherited find, insert and delete.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.TrustedCAAccess;

/**
 * Data access for the organisations' access to trusted CAs.
 */
public class TrustedCAAccessDao extends BaseDao<TrustedCAAccess>
{
	public TrustedCAAccessDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected TrustedCAAccess newEntity()
	{
		return new TrustedCAAccess();
	}

	public List<TrustedCAAccess> findByOrgId(Long orgId, Connection connection) throws SQLException
	{
		TrustedCAAccess pattern = new TrustedCAAccess();
		pattern.setOrgId(orgId);
		return find(pattern, connection);
	}

	/**
	 * A QueryException from insert is rethrown as a ConfigException that names the org and CA ids
	 * and keeps the original as its cause; an SQLException passes through unchanged.
	 */
	public void insertAccess(Long trustedCAId, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		try
		{
			insert(access(trustedCAId, orgId), connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot give org " + orgId + " access to trusted CA " + trustedCAId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the number of accesses deleted
	 */
	public long deleteAccess(Long trustedCAId, Long orgId, Connection connection) throws SQLException, ConfigException
	{
		return delete(access(trustedCAId, orgId), connection);
	}

	/**
	 * Insert and delete both build their entity here, so a link is always given by the same two
	 * ids.
	 */
	private static TrustedCAAccess access(Long trustedCAId, Long orgId)
	{
		TrustedCAAccess access = new TrustedCAAccess();
		access.setTrustedCAId(trustedCAId);
		access.setOrgId(orgId);
		return access;
	}
}
