package welroren.secsignersigg;

import welroren.mobile.bo.ExtUserGroup;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * <p>A group found in a directory: its name there and the kind of directory it was found in.
 */
public class DirectoryGroup
{
	private final DirectoryType type;
	private final String name;
	private final MemberLookup members;

	/**
	 * Reads the members of a group.
	 */
	interface MemberLookup
	{
		List<DirectoryGroupMember> find(Connection connection) throws ConfigException, SQLException;
	}

	public DirectoryGroup(DirectoryType type, String name)
	{
		this(type, name, connection -> List.of());
	}

	DirectoryGroup(DirectoryType type, String name, MemberLookup members)
	{
		this.type = type;
		this.name = name;
		this.members = members;
	}

	/**
	 * The members of the group, as the directory it was found in lists them (none for a group found
	 * by name alone).
	 */
	public List<DirectoryGroupMember> findMembers(Connection connection) throws ConfigException, SQLException
	{
		return members.find(connection);
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return type + ":" + name;
	}

	/**
	 * The id of the org's generic user group that stands for this directory group (of the org of
	 * the request's session): the org's external user group of the name, both made if missing.
	 */
	public Long getRemoteGroupId(Connection connection) throws ConfigException, SQLException
	{
		ApplicationSession session = ServiceLocator.getInstance().findRegistered(ApplicationSession.class);
		Long orgId = session == null ? null : session.getOrgId();
		RequestContext context = RequestContext.current();
		ExtUserGroupDao groups = new ExtUserGroupDao(context, null);
		ExtUserGroup group = groups.findByName(name, orgId, connection);
		if (group == null)
		{
			group = new ExtUserGroup();
			group.setName(name);
			group.setOrgId(orgId);
			try
			{
				groups.insert(group, connection);
			}
			catch (QueryException e)
			{
				throw new ConfigException("Cannot store the directory group '" + name + "': " + e.getMessage(), e);
			}
		}
		return new GenericUserGroupMapper(context, null).mapToGroup(2L, group.getId(), orgId, connection).getId();
	}
}
