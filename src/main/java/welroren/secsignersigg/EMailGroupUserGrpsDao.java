/*
 * Reads and deletes the user-group assignments of one email group. Each call fills a fresh entity
 * with just the group id and hands it as a pattern to the inherited find or delete, on the
 * connection the caller passes in.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.EMailGroupUserGrps;

/**
 * Data access for the assignments of email groups to user groups.
 */
public class EMailGroupUserGrpsDao extends BaseDao<EMailGroupUserGrps>
{
	public EMailGroupUserGrpsDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected EMailGroupUserGrps newEntity()
	{
		return new EMailGroupUserGrps();
	}

	public List<EMailGroupUserGrps> findByEmailGroupId(Long emailGroupId, Connection connection) throws SQLException
	{
		EMailGroupUserGrps pattern = new EMailGroupUserGrps();
		// The id goes in unchecked, null included.
		pattern.setEmailGroupId(emailGroupId);
		return find(pattern, connection);
	}

	/**
	 * @return the number of assignments deleted
	 */
	public long deleteByEmailGroupId(Long emailGroupId, Connection connection) throws SQLException, ConfigException
	{
		EMailGroupUserGrps pattern = new EMailGroupUserGrps();
		pattern.setEmailGroupId(emailGroupId);
		// Transaction control stays with the caller, whose connection is used as given.
		return delete(pattern, connection);
	}
}
