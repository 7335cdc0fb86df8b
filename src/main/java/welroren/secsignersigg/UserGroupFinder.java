package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;

/**
 * Finds the user groups of an org by the login type of their members (see LoginType).
 */
public final class UserGroupFinder
{
	private UserGroupFinder()
	{
	}

	/**
	 * The groups of the org, by name, that have at least one member whose SecSign ID has the login
	 * type.
	 */
	public static List<UserGroup> findGroups(Long orgId, Connection connection, Long loginType) throws SQLException
	{
		UserGroupDao2 groupDao = DaoFactory.getDao(UserGroupDao2.class);
		SecSignIdDao2 idDao = DaoFactory.getDao(SecSignIdDao2.class);
		List<UserGroup> result = new ArrayList<>();
		// Groups come in name order from findByOrg. Each group is added once, at its first member
		// with the login type, and the break skips the remaining members. One count query runs per
		// member checked.
		for (UserGroup group : groupDao.findByOrg(connection, orgId))
		{
			for (Long userIdId : groupDao.findUserIds(group.getId(), connection))
			{
				SecSignID pattern = new SecSignID();
				pattern.setUserIdId(userIdId);
				pattern.setLoginType(loginType);
				if (idDao.count(pattern, connection) > 0)
				{
					result.add(group);
					break;
				}
			}
		}
		return result;
	}
}
