package welroren.secsignersigg;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * <p>The groups of an organisation's users, looked up in one or more directories: the SecSign ID
 * server's own user groups, LDAP servers and Azure AD. A group of an LDAP server or Azure AD counts
 * as the org's external user group of that name, and as the org's user groups mapped to it.
 *
 * <p>Group ids handed out are those of the generic user groups (type 1: a user group, type 2: an
 * external user group) that reference the groups.
 *
 * <p>The flag the lookups take is "strict": when set, a directory that cannot be asked makes the
 * lookup fail; else it is logged and the other directories answer.
 */
public class GroupDirectory
{
	/** Generic user group types. */
	private static final long USER_GROUP = 1L, EXT_USER_GROUP = 2L;

	private final ApplicationSession session;
	private final Long orgId;
	/** The kinds of directory in the order added; for LDAP the use case of its connectors, or null. */
	private final List<Object[]> directories = new ArrayList<>();

	/**
	 * Package-private; built through GroupDirectoryFactory. The session may be null, and orgId
	 * scopes every lookup.
	 */
	GroupDirectory(ApplicationSession session, Long orgId)
	{
		this.session = session;
		this.orgId = orgId;
	}

	/**
	 * Adds a kind of directory: for LDAP the session's own LDAP directory.
	 */
	public GroupDirectory addDirectory(DirectoryType type)
	{
		// A null second slot makes ldapSearches use the session's own LDAP directory.
		directories.add(new Object[] { type, null });
		return this;
	}

	/**
	 * Adds a kind of directory: for LDAP the org's LDAP connectors granted the use case.
	 */
	public GroupDirectory addDirectory(DirectoryType type, int useCase)
	{
		// The boxed use case in slot 1 selects the org's connectors; ldapSearches casts it back to
		// Integer.
		directories.add(new Object[] { type, Integer.valueOf(useCase) });
		return this;
	}

	/**
	 * As {@link #findGroups(Long, Connection, boolean)}; a failed read is a ConfigException.
	 */
	public List<Long> getGroupIds(Long userId, Connection connection, boolean strict) throws ConfigException
	{
		try
		{
			// A ConfigException from a strict lookup passes through unchanged; only SQLException
			// is wrapped.
			return findGroups(userId, connection, strict);
		}
		catch (SQLException e)
		{
			throw new ConfigException("Cannot read the groups of user " + userId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The ids of the generic user groups of the groups the user (id of its UserId row) belongs to.
	 */
	public List<Long> findGroups(Long userId, Connection connection, boolean strict) throws ConfigException, SQLException
	{
		// Linked sets drop ids found in several directories and keep the order in which they were
		// first found.
		Set<Long> userGroupIds = new LinkedHashSet<>();
		Set<Long> extUserGroupIds = new LinkedHashSet<>();
		collectGroups(userId, connection, strict, userGroupIds, extUserGroupIds);
		// Generic ids of user groups come first, then those of external user groups.
		List<Long> ids = new ArrayList<>(genericIds(USER_GROUP, userGroupIds, connection));
		ids.addAll(genericIds(EXT_USER_GROUP, extUserGroupIds, connection));
		return ids;
	}

	/**
	 * Collects the ids of the user groups and of the external user groups the user belongs to.
	 */
	private void collectGroups(Long userId, Connection connection, boolean strict, Set<Long> userGroupIds, Set<Long> extUserGroupIds)
		throws ConfigException, SQLException
	{
		// A null user fails with NullPointerException before any directory is asked.
		Objects.requireNonNull(userId, "Cannot find the groups of a user. The user id is null.");
		for (Object[] directory : directories)
		{
			if (directory[0] == DirectoryType.SECSIGNIDSERVER)
			{
				// ID server groups come from the user's roles in this org, with no name lookup.
				for (UserRole role : DaoFactory.getDao(UserRoleRepository.class).findUserRoles(userId, orgId, connection))
				{
					userGroupIds.add(role.getUserGroupId());
				}
				continue;
			}
			// A user without a SecSign ID row has no external groups, so the directory is skipped.
			String userName = userName(userId, connection);
			if (userName == null)
			{
				continue;
			}
			for (String name : externalGroupNames(directory, userName, connection, strict))
			{
				// Names that have no external user group in this org are ignored.
				ExtUserGroup group = DaoFactory.getDao(ExtUserGroupDao.class).findByName(name, orgId, connection);
				if (group != null)
				{
					extUserGroupIds.add(group.getId());
					List<Long> mapped = DaoFactory.getDao(UsrGrpExtGrpMapDao.class).getLocalUserGroupIds(group.getId(), connection);
					// A null mapping counts as no mapped user groups.
					userGroupIds.addAll(mapped == null ? List.of() : mapped);
				}
			}
		}
	}

	/**
	 * The groups whose name contains the text (LDAP), starts with it (Azure AD) or contains it
	 * ignoring case (the SecSign ID server's).
	 */
	public List<DirectoryGroup> searchGroups(String text, Connection connection, boolean strict) throws ConfigException, SQLException
	{
		List<DirectoryGroup> groups = new ArrayList<>();
		for (Object[] directory : directories)
		{
			DirectoryType type = (DirectoryType)directory[0];
			if (type == DirectoryType.SECSIGNIDSERVER)
			{
				for (UserGroup group : DaoFactory.getDao(UserGroupDao2.class).findByOrg(connection, orgId))
				{
					if (StringUtils.containsIgnoreCase(group.getName(), text))
					{
						groups.add(new DirectoryGroup(type, group.getName()));
					}
				}
				continue;
			}
			try
			{
				if (type == DirectoryType.AZUREAD)
				{
					// Azure AD is asked only for an AzureSession; any other session gets no Azure
					// groups.
					if (session instanceof AzureSession)
					{
						for (String name : ((AzureSession)session).getGraphClient().findGroupNamesStartingWith(text))
						{
							groups.add(new DirectoryGroup(type, name));
						}
					}
				}
				else
				{
					for (LdapUserSearch search : ldapSearches(directory, connection))
					{
						for (String name : search.searchGroupNames(text))
						{
							groups.add(new DirectoryGroup(type, name));
						}
					}
				}
			}
			catch (ConfigException e)
			{
				// Only ConfigException is tolerated here; SQLException always propagates, even
				// when not strict.
				if (strict)
				{
					throw e;
				}
				Log.logException(e, "Cannot search groups named like '" + text + "' in " + type);
			}
		}
		return groups;
	}

	/**
	 * The group of the generic user group (type 1: a user group of the SecSign ID server, whose
	 * members are its users; type 2: an external user group, whose members are the users of this
	 * directory's LDAP servers listing it in their "memberOf").
	 *
	 * @throws ConfigException if there is no such generic user group and strict is set
	 */
	public DirectoryGroup findGroup(Long genericUserGroupId, Connection connection, boolean strict) throws ConfigException, SQLException
	{
		// A null id is treated like an id with no row.
		GenericUserGroup generic = genericUserGroupId == null ? null : DaoFactory.getDao(GenericUserGroupMapper.class).findById(genericUserGroupId, connection);
		if (generic == null)
		{
			if (strict)
			{
				throw new ConfigException("There is no generic user group with ID '" + genericUserGroupId + "'.");
			}
			return null;
		}
		// Any type other than 1, null included, is treated as an external user group.
		if (generic.getType() != null && generic.getType().longValue() == USER_GROUP)
		{
			UserGroup group = DaoFactory.getDao(UserGroupDao2.class).findById(generic.getUserGroupId(), connection);
			// A missing user group still gives a DirectoryGroup, with a null name.
			String name = group == null ? null : group.getName();
			// Members load later, on the connection passed at that time (c), not on the one given
			// here.
			return new DirectoryGroup(DirectoryType.SECSIGNIDSERVER, name, c -> {
				List<DirectoryGroupMember> members = new ArrayList<>();
				for (Long userIdId : DaoFactory.getDao(UserGroupDao2.class).findUserIds(generic.getUserGroupId(), c))
				{
					welroren.user.bo.IdProfile profile = DaoFactory.getDao(ProfileFactory.class).loadProfile(userIdId, c);
					// Users without a profile are left out.
					if (profile != null)
					{
						members.add(new DirectoryGroupMember(profile));
					}
				}
				return members;
			});
		}
		ExtUserGroup group = DaoFactory.getDao(ExtUserGroupDao.class).findById(generic.getUserGroupId(), connection);
		String name = group == null ? null : group.getName();
		return new DirectoryGroup(DirectoryType.LDAP, name, c -> {
			List<DirectoryGroupMember> members = new ArrayList<>();
			for (Object[] directory : directories)
			{
				// Only LDAP directories are searched. A null name, meaning the external group is
				// gone, yields no members.
				if (directory[0] != DirectoryType.LDAP || name == null)
				{
					continue;
				}
				for (LdapUserSearch search : ldapSearches(directory, c))
				{
					// Each connector's users are fetched and then filtered here by memberOf.
					for (LdapUserEntry entry : search.searchUsers("", true, false))
					{
						if (isMemberOf(entry, name))
						{
							members.add(new DirectoryGroupMember(entry.getProfile()));
						}
					}
				}
			}
			return members;
		});
	}

	/**
	 * Whether one of the entry's "memberOf" values names the group ("CN=name,...").
	 */
	private static boolean isMemberOf(LdapUserEntry entry, String groupName)
	{
		for (java.util.Map.Entry<String, List<Object>> attribute : entry.getAttributes().entrySet())
		{
			// The attribute name is matched ignoring case.
			if (!attribute.getKey().equalsIgnoreCase("memberOf"))
			{
				continue;
			}
			for (Object value : attribute.getValue())
			{
				String dn = String.valueOf(value);
				// Only the first RDN counts: "CN=Sales,OU=Groups,DC=x" matches group "Sales", as
				// does a "Sales" group under any other OU.
				int comma = dn.indexOf(',');
				String first = comma < 0 ? dn : dn.substring(0, comma);
				if (first.equalsIgnoreCase("CN=" + groupName))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether the user (id of its UserId row) is a member of the user group, directly or through a
	 * directory group mapped to it, and, when the group has IP ranges, comes from an address in one
	 * of them.
	 *
	 * @param ipRanges IP ranges (of any groups; those of this group count), a range being an
	 *        address, "address/prefix length" or "first address-last address"
	 */
	public boolean isMember(Long userIdId, UserGroup group, InetAddress remoteAddr, List<UserGroupIpRange> ipRanges, Connection connection, boolean strict)
		throws ConfigException, SQLException
	{
		Objects.requireNonNull(group, "Cannot check the membership in a user group. The group is null.");
		List<String> ranges = new ArrayList<>();
		// A null list means no ranges.
		for (UserGroupIpRange range : ipRanges == null ? List.<UserGroupIpRange>of() : ipRanges)
		{
			// Ranges of other groups and blank ranges are ignored.
			if (Objects.equals(range.getUserGroupId(), group.getId()) && StringUtils.isNotBlank(range.getIpRange()))
			{
				ranges.add(range.getIpRange().trim());
			}
		}
		// With ranges, an unknown address or one outside all of them fails before any directory is
		// asked. With no ranges, any address passes.
		if (!ranges.isEmpty() && (remoteAddr == null || ranges.stream().noneMatch(range -> inRange(remoteAddr, range))))
		{
			return false;
		}
		Set<Long> userGroupIds = new LinkedHashSet<>();
		// External group ids are not needed; membership counts through a direct role or a mapping.
		collectGroups(userIdId, connection, strict, userGroupIds, new LinkedHashSet<>());
		return userGroupIds.contains(group.getId());
	}

	private Collection<Long> genericIds(long type, Set<Long> groupIds, Connection connection) throws ConfigException, SQLException
	{
		// Avoids an IN condition over an empty set.
		if (groupIds.isEmpty())
		{
			return List.of();
		}
		GenericUserGroup pattern = new GenericUserGroup();
		pattern.setType(type);
		pattern.setOrgId(orgId);
		try
		{
			pattern.addCondition("userGroupId", BaseConfig.IN, groupIds);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot select the generic user groups: " + e.getMessage(), e);
		}
		Set<Long> ids = new LinkedHashSet<>();
		for (GenericUserGroup generic : DaoFactory.getDao(GenericUserGroupMapper.class).find(pattern, connection))
		{
			ids.add(generic.getId());
		}
		return ids;
	}

	private List<String> externalGroupNames(Object[] directory, String userName, Connection connection, boolean strict) throws ConfigException, SQLException
	{
		List<String> names = new ArrayList<>();
		try
		{
			if (directory[0] == DirectoryType.AZUREAD)
			{
				if (session instanceof AzureSession)
				{
					names.addAll(((AzureSession)session).getGraphClient().findGroupNamesOfUser(userName));
				}
			}
			else
			{
				for (LdapUserSearch search : ldapSearches(directory, connection))
				{
					names.addAll(search.findGroupNames(userName));
				}
			}
		}
		catch (ConfigException e)
		{
			if (strict)
			{
				throw e;
			}
			Log.logException(e, "Cannot look up the groups of '" + userName + "' in " + directory[0]);
		}
		return names;
	}

	/**
	 * The LDAP searches of the directory: the org's connectors with its use case, or the
	 * session's own LDAP directory.
	 */
	private List<LdapUserSearch> ldapSearches(Object[] directory, Connection connection) throws ConfigException, SQLException
	{
		LdapConnectorDao dao = DaoFactory.getDao(LdapConnectorDao.class);
		if (directory[1] != null)
		{
			return dao.findConnectors(((Integer)directory[1]).intValue(), orgId, connection);
		}
		// With no session or no LDAP directory, a directory added without a use case finds
		// nothing.
		if (session == null || session.getLdapDir() == null)
		{
			return List.of();
		}
		return List.of(dao.findConnector(session.getLdapDir().getLdapConnectorId(), orgId, true, connection));
	}

	private static String userName(Long userIdId, Connection connection) throws SQLException
	{
		SecSignID secSignId = DaoFactory.getDao(SecSignIdDao2.class).findByUserIdId(userIdId, connection);
		return secSignId == null ? null : secSignId.getSecSignId();
	}

	/**
	 * Whether the address is the range's address, within "address/prefix length" or within
	 * "first-last" (same address family).
	 */
	static boolean inRange(InetAddress address, String range)
	{
		try
		{
			byte[] a = address.getAddress();
			int dash = range.indexOf('-');
			if (dash > 0)
			{
				byte[] first = InetAddress.getByName(range.substring(0, dash).trim()).getAddress();
				byte[] last = InetAddress.getByName(range.substring(dash + 1).trim()).getAddress();
				// Addresses of different families never match; both bounds are inclusive.
				return a.length == first.length && a.length == last.length && compare(first, a) <= 0 && compare(a, last) <= 0;
			}
			int slash = range.indexOf('/');
			byte[] net = InetAddress.getByName(slash < 0 ? range : range.substring(0, slash)).getAddress();
			// Without a prefix, every bit must match, which means the exact address: 32 bits for
			// IPv4, 128 for IPv6.
			int bits = slash < 0 ? net.length * 8 : Integer.parseInt(range.substring(slash + 1).trim());
			if (a.length != net.length)
			{
				return false;
			}
			for (int i = 0; i < bits; i++)
			{
				// Bit i is in byte i/8, most significant bit first; for i=9 that is byte 1, mask
				// 0x40.
				int mask = 0x80 >> (i % 8);
				if ((a[i / 8] & mask) != (net[i / 8] & mask))
				{
					return false;
				}
			}
			return true;
		}
		catch (UnknownHostException | NumberFormatException e)
		{
			// An unparsable range is logged and counts as no match.
			Log.warn("The IP range '" + range + "' of a user group is not valid: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Callers pass arrays of equal length.
	 */
	private static int compare(byte[] a, byte[] b)
	{
		for (int i = 0; i < a.length; i++)
		{
			// The & 0xff compares bytes unsigned, so 200 ranks above 10 rather than reading as
			// -56.
			int c = Integer.compare(a[i] & 0xff, b[i] & 0xff);
			if (c != 0)
			{
				return c;
			}
		}
		return 0;
	}
}
