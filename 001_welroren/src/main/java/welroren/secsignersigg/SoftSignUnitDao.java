package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Data access for software signing units (SoftSignUnit).
 */
public class SoftSignUnitDao extends BaseDao<SoftSignUnit>
{
	public SoftSignUnitDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SoftSignUnit newEntity()
	{
		return new SoftSignUnit();
	}

	/**
	 * The soft sign units of the user in the org.
	 */
	public List<SoftSignUnit> findByUser(Long userIdId, Long orgId, Connection connection) throws SQLException
	{
		SoftSignUnit pattern = newEntity();
		pattern.setUserIdId(userIdId);
		pattern.setOrgId(orgId);
		return find(pattern, connection);
	}
}
