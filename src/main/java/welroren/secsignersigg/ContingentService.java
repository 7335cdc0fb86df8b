package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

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
		// The null check runs before either query, so a null org gives false without touching the
		// database.
		return orgId != null && (dao.count(pattern, connection) > 0 || dao.findByTenantId(orgId, connection) != null);
	}

	/**
	 * The contingents of the user in the org: the one he administers and the one he is a
	 * confirmed member of.
	 *
	 * @throws PortalException if the user's assignment names a contingent that is gone
	 */
	public List<UserContingent> getContingents(Long userIdId, Long orgId) throws SQLException, PortalException
	{
		List<UserContingent> contingents = new ArrayList<>();
		UserContingentDao dao = DaoFactory.getDao(UserContingentDao.class);
		UserContingent administered = dao.findByAdmin(userIdId, connection);
		// A contingent the user administers in another org is left out.
		if (administered != null && Objects.equals(administered.getOrgId(), orgId))
		{
			contingents.add(administered);
		}
		// A null user skips the assignment lookup. findByAdmin above is still called with it.
		UsrCntngntAssign assignment = userIdId == null ? null : DaoFactory.getDao(UsrCntngntAssignDao.class).getByUserIdId(userIdId, connection);
		if (assignment != null && Boolean.TRUE.equals(assignment.getConfirmed()))
		{
			UserContingent member = dao.findById(assignment.getUserContingentId(), connection);
			if (member == null)
			{
				throw new PortalException("The contingent " + assignment.getUserContingentId() + " of user id " + userIdId + " does not exist.", 404);
			}
			// A contingent the user both administers and belongs to is listed once. The
			// administered one always comes first.
			if (Objects.equals(member.getOrgId(), orgId) && (administered == null || !member.getId().equals(administered.getId())))
			{
				contingents.add(member);
			}
		}
		return contingents;
	}
}
