package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.Org;
import welroren.mobile.bo.SecSignID;
import welroren.secsignerext.UserIdOtpDao;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Data access for organisations and their tenants (a tenant's parentId is its organisation).
 */
public class OrgHierarchy extends BaseDao<Org>
{
	public OrgHierarchy(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected Org newEntity()
	{
		return new Org();
	}

	private static OrgHierarchy dao()
	{
		// The static helpers below all read through this shared instance and its contexts.
		return DaoFactory.getDao(OrgHierarchy.class);
	}

	/**
	 * Whether the organisation is a tenant of another one.
	 */
	/**
	 * The org of the session whose request the thread serves (see {@link DbContext#getOrgId()}),
	 * else the server's own org.
	 */
	public static Long getSessionOrgId(RequestContext requestContext, DbContext dbContext, Connection connection) throws SQLException
	{
		// A missing DbContext counts like one without an org id: both fall back to the request
		// context's current org.
		Long orgId = null == dbContext ? null : dbContext.getOrgId();
		return null != orgId ? orgId : requestContext.getCurrentOrgId(connection);
	}

	/**
	 * An org with a parent id is a tenant; an id the database does not know counts as no tenant.
	 */
	public static boolean isTenant(Long orgId, Connection connection)
	{
		return getParent(orgId, connection) != null;
	}

	/**
	 * The organisation the tenant belongs to; null for an organisation that is no tenant.
	 */
	public static Long getParent(Long orgId, Connection connection)
	{
		Org org = load(orgId, connection);
		return org == null ? null : org.getParentId();
	}

	/**
	 * Whether the organisation has tenants or is a tenant.
	 */
	public static boolean isHierarchical(Long orgId, Connection connection)
	{
		try
		{
			// A tenant answers true without its own tenants being read; both reads turn an
			// SQLException into a ServiceStateException.
			return isTenant(orgId, connection) || !dao().findTenantsByOrgId(orgId, connection).isEmpty();
		}
		catch (SQLException e)
		{
			throw new ServiceStateException("Cannot read the tenants of org " + orgId + ": " + e.getMessage(), e);
		}
	}

	public static String getShortName(Long orgId, Connection connection)
	{
		Org org = load(orgId, connection);
		return org == null ? null : org.getShortName();
	}

	/**
	 * The organisation, or null; a database failure is a ServiceStateException.
	 */
	private static Org load(Long orgId, Connection connection)
	{
		try
		{
			return dao().findById(orgId, connection);
		}
		catch (SQLException e)
		{
			throw new ServiceStateException("Cannot read org " + orgId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The ids of the organisation's tenants, read on the request's connection, in a new list the
	 * caller may extend.
	 */
	public static List<Long> getSubOrgIds(Long orgId)
	{
		List<Long> ids = new ArrayList<>();
		try
		{
			// Reads on the connection the service locator gives, as this method takes none; a
			// failure to get it is wrapped like a database failure.
			for (Org tenant : dao().findTenantsByOrgId(orgId, ServiceLocator.getService(Connection.class)))
			{
				ids.add(tenant.getId());
			}
		}
		catch (SQLException | ConfigException e)
		{
			throw new ServiceStateException("Cannot read the tenants of org " + orgId + ": " + e.getMessage(), e);
		}
		return ids;
	}

	/**
	 * Whether the host organisation may see the data of the organisation: it is the host itself or
	 * one of its tenants.
	 */
	public static boolean isAccessibleOrg(Long hostOrgId, Long orgId)
	{
		// Only direct tenants count: with host 1, its tenant 2 and that tenant's tenant 3, org 2
		// is accessible and org 3 is not. A null host never is.
		return hostOrgId != null && (hostOrgId.equals(orgId) || getSubOrgIds(hostOrgId).contains(orgId));
	}

	/**
	 * The organisation and its tenants for a choice: their names by id (as text), the
	 * organisation first.
	 */
	public static Map<String, Object> getOrgList(Long orgId, Connection connection)
	{
		// Insertion order keeps the org ahead of its tenants; an unknown org gives an empty map
		// and its tenants are not read.
		Map<String, Object> orgs = new LinkedHashMap<>();
		Org org = load(orgId, connection);
		if (org != null)
		{
			orgs.put(String.valueOf(orgId), org.getName());
			try
			{
				for (Org tenant : dao().findTenantsByOrgId(orgId, connection))
				{
					orgs.put(String.valueOf(tenant.getId()), tenant.getName());
				}
			}
			catch (SQLException e)
			{
				throw new ServiceStateException("Cannot read the tenants of org " + orgId + ": " + e.getMessage(), e);
			}
		}
		return orgs;
	}

	public List<Org> findTenantsByOrgId(Long orgId, Connection connection) throws SQLException
	{
		Org pattern = new Org();
		pattern.setParentId(orgId);
		return find(pattern, connection);
	}

	/**
	 * The id of the organisation with the short name, or null.
	 */
	public Long findIdByShortName(Connection connection, String shortName) throws SQLException
	{
		Org pattern = new Org();
		pattern.setShortName(shortName);
		List<Org> found = find(pattern, connection);
		// With several matches the first one found is taken.
		return found.isEmpty() ? null : found.get(0).getId();
	}

	public boolean existsShortName(String shortName, Connection connection) throws SQLException
	{
		return findIdByShortName(connection, shortName) != null;
	}

	/**
	 * All organisations by id.
	 */
	public Map<Long, Org> loadAll(Connection connection) throws SQLException
	{
		Map<Long, Org> orgs = new LinkedHashMap<>();
		for (Org org : find(new Org(), connection))
		{
			orgs.put(org.getId(), org);
		}
		return orgs;
	}

	/**
	 * Stores a new organisation (its id is set on it) with its SysAdmin group, whose first member
	 * is the user id if one is given.
	 *
	 * @return the new organisation's SysAdmin group
	 */
	public UserGroup create(Org org, UserId admin, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// The org is inserted first so its id exists for the group and the membership.
		insert(org, connection);
		UserGroup sysAdmins = new UserGroup();
		sysAdmins.setOrgId(org.getId());
		sysAdmins.setName(PermissionRole.SYSADMIN_GROUP);
		// The membership below reads the group's id after this insert.
		new UserGroupDao2(requestContext, dbContext).insert(sysAdmins, connection);
		if (admin != null)
		{
			new UserRoleRepository(requestContext, dbContext).addToGroup(admin.getId(), sysAdmins.getId(), org.getId(), connection);
		}
		return sysAdmins;
	}

	/**
	 * Deletes the organisation, its tenants and what belongs to it: its users with their SecSign
	 * IDs, profiles, devices, tickets and group memberships, its groups, its config (base URL, user
	 * limit, inheritance, the rows of each config type), schedules, email groups, theme, contact
	 * directories, workflow settings, external users, sign-up invites and user status shadows.
	 */
	public void delete(Long orgId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		// Tenants go first, each with its own tenants, before any row of this org is removed.
		for (Org tenant : findTenantsByOrgId(orgId, connection))
		{
			delete(tenant.getId(), connection);
		}
		UserId users = new UserId();
		users.setOrgId(orgId);
		UserGroup groups = new UserGroup();
		groups.setOrgId(orgId);
		SecSignID secSignIds = new SecSignID();
		secSignIds.setOrgId(orgId);
		// These select through patterns on this org's SecSign IDs, users and groups, so they must
		// run before the loop below deletes those rows; afterwards the patterns would match
		// nothing.
		deleteWhere(DaoFactory.getDao(MobileDeviceDao.class), "secSignIdId", secSignIds, connection);
		deleteWhere(DaoFactory.getDao(ProfileFactory.class), "userIdId", users, connection);
		deleteWhere(DaoFactory.getDao(UserRoleRepository.class), "userIdId", users, connection);
		deleteWhere(DaoFactory.getDao(UserRoleRepository.class), "userGroupId", groups, connection);
		DaoFactory.getDao(UserStatusShadowDao.class).deleteShadowsByOrgId(orgId, connection);
		DaoFactory.getDao(SignUpInviteDao.class).deleteByOrgId(orgId, connection);
		for (BaseDao<?> dao : List.of(DaoFactory.getDao(SecSignIdDao2.class), DaoFactory.getDao(UserIdOtpDao.class), DaoFactory.getDao(UserIdRepository.class),
			DaoFactory.getDao(UserGroupDao2.class), DaoFactory.getDao(UrlBuilder.class), DaoFactory.getDao(TenantLimitDao.class), DaoFactory.getDao(ScheduleService.class),
			DaoFactory.getDao(EMailGroupDao.class), DaoFactory.getDao(ThemeLinkDao.class), DaoFactory.getDao(ContactDirectoryDao.class),
			DaoFactory.getDao(WorkflowSettingsDao2.class), DaoFactory.getDao(ExternalUserDao.class),
			DaoFactory.getDao(InheritActionRepository.class), DaoFactory.getDao(InheritConfigRepository.class)))
		{
			// A DAO whose entity has no orgId field is passed over inside deleteWhere.
			deleteWhere(dao, "orgId", orgId, connection);
		}
		for (ConfigType type : ConfigType.values())
		{
			deleteWhere(OrgConfigInheritance.createConfigRepository(type), "orgId", orgId, connection);
		}
		// The org row goes last, after the rows keyed by its id.
		Org pattern = new Org();
		pattern.setId(orgId);
		delete(pattern, connection);
	}

	/**
	 * Deletes the rows of the DAO's entity whose field holds the value, or one of the ids of the
	 * rows an entity pattern matches; an entity without the field (a config shared by all orgs)
	 * has none.
	 */
	private static <T extends BaseConfig> void deleteWhere(BaseDao<T> dao, String field, Object value, Connection connection)
		throws SQLException, ConfigException, QueryException
	{
		T pattern = dao.newEntity();
		// A missing field is no error: the call then does nothing.
		if (pattern.attributeName(field) != null)
		{
			// A pattern value becomes an IN over the ids of the rows it matches; any other value
			// is compared for equality.
			pattern.addCondition(field, value instanceof BaseConfig ? BaseConfig.IN : BaseConfig.EQ, value);
			dao.delete(pattern, connection);
		}
	}
}
