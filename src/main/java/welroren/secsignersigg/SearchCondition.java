package welroren.secsignersigg;

/**
 * <p>A condition of a user search: an attribute of the user by its name (e.g. "External GUID",
 * the object GUID of the user's directory entry) and the value it must have.
 */
public class SearchCondition
{
	/** The user's object GUID in an external directory (IdProfile adObjectGUID). */
	public static final String EXTERNAL_GUID = "External GUID";

	private final String attribute;
	private final String value;

	public SearchCondition(String attribute, String value)
	{
		// Nothing is checked: a null attribute or value is kept as given, and neither changes
		// afterwards.
		this.attribute = attribute;
		this.value = value;
	}

	public String getAttribute()
	{
		return attribute;
	}

	public String getValue()
	{
		return value;
	}
}
