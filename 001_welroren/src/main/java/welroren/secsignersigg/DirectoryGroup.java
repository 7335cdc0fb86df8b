package welroren.secsignersigg;

/**
 * <p>A group found in a directory: its name there and the kind of directory it was found in.
 */
public class DirectoryGroup
{
	private final DirectoryType type;
	private final String name;

	public DirectoryGroup(DirectoryType type, String name)
	{
		this.type = type;
		this.name = name;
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
