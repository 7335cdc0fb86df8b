package welroren.secsignersigg;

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
}
