package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserContingent;

/**
 * The user contingents (signature and identification quotas) of the orgs, for the request.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContingentService
{
	@Inject
	private Connection connection;

	/**
	 * Whether the org has a user contingent: one of its own, or one bought for it as a tenant.
	 */
	public boolean hasContingent(Long orgId) throws SQLException
	{
		UserContingentDao dao = DaoFactory.getDao(UserContingentDao.class);
		UserContingent pattern = new UserContingent();
		pattern.setOrgId(orgId);
		return orgId != null && (dao.count(pattern, connection) > 0 || dao.findByTenantId(orgId, connection) != null);
	}
}
