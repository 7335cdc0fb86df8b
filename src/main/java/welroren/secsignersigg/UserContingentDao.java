package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;

/**
 * DAO for the user contingents.
 */
public class UserContingentDao extends BaseDao<UserContingent>
{
	public UserContingentDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected UserContingent newEntity()
	{
		return new UserContingent();
	}

	/**
	 * The contingent the user id administers, or null (also for a null id).
	 */
	public UserContingent findByAdmin(Long adminUserIdId, Connection connection) throws SQLException
	{
		if (adminUserIdId == null)
		{
			return null;
		}
		UserContingent pattern = newEntity();
		pattern.setAdmin(adminUserIdId);
		return first(pattern, connection);
	}

	/**
	 * The contingent the SecSign ID's user administers, or null.
	 */
	public UserContingent findBySecSignId(SecSignID secSignId, Connection connection) throws SQLException
	{
		// secSignId must not be null. If it carries a null user id, the result is null.
		return findByAdmin(secSignId.getUserIdId(), connection);
	}

	/**
	 * The contingent of the tenant, or null (also for a null id).
	 */
	public UserContingent findByTenantId(Long tenantId, Connection connection) throws SQLException
	{
		if (tenantId == null)
		{
			return null;
		}
		UserContingent pattern = newEntity();
		pattern.setTenantId(tenantId);
		return first(pattern, connection);
	}

	/**
	 * A new random invite code that no contingent has yet.
	 */
	public String generateInviteCode(Connection connection) throws SQLException
	{
		while (true)
		{
			UserContingent pattern = newEntity();
			// 18 random bytes encode to exactly 24 URL-safe Base64 characters, with no padding
			// because 18 is a multiple of 3.
			pattern.setInvitecode(Base64.getUrlEncoder().encodeToString(RandomBytes.generate(18)));
			// Only a count of zero ends the loop; otherwise a new code is drawn.
			if (count(pattern, connection) == 0)
			{
				return pattern.getInvitecode();
			}
		}
	}

	/**
	 * Switches whether users joining the contingent the SecSign ID's user administers must be
	 * confirmed.
	 *
	 * @throws ConfigException if the user administers no contingent or the flag cannot be written
	 */
	public void toggleConfirmRequired(SecSignID secSignId, Connection connection) throws SQLException, ConfigException
	{
		UserContingent contingent = findBySecSignId(secSignId, connection);
		if (contingent == null)
		{
			throw new ConfigException(2, "SecSign ID '" + secSignId.getSecSignId() + "' administers no user contingent.");
		}
		UserContingent values = newEntity();
		// A null flag counts as false, so the first switch sets it to true.
		values.setConfirmRequired(!Boolean.TRUE.equals(contingent.getConfirmRequired()));
		// The where pattern sets only the id, so the update is limited to the contingent found
		// above.
		UserContingent where = newEntity();
		where.setId(contingent.getId());
		try
		{
			update(values, where, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot switch the confirmation of contingent " + contingent.getId() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes the contingents the user id administers.
	 *
	 * @return the number of contingents deleted
	 */
	public long deleteByUserId(Long adminUserIdId, Connection connection) throws SQLException, ConfigException
	{
		UserContingent pattern = newEntity();
		// Unlike the finders, a null id throws NullPointerException here instead of returning
		// nothing.
		pattern.setAdmin(Objects.requireNonNull(adminUserIdId, "The admin's user id is null"));
		return delete(pattern, connection);
	}

	/**
	 * Deletes the contingents of the tenant.
	 *
	 * @return the number of contingents deleted
	 */
	public long deleteByTenantId(Long tenantId, Connection connection) throws SQLException, ConfigException
	{
		UserContingent pattern = newEntity();
		pattern.setTenantId(Objects.requireNonNull(tenantId, "The tenant id is null"));
		return delete(pattern, connection);
	}

	private UserContingent first(UserContingent pattern, Connection connection) throws SQLException
	{
		List<UserContingent> found = find(pattern, connection);
		// With several matches, the first in the order that find returns them is used.
		return found.isEmpty() ? null : found.get(0);
	}
}
