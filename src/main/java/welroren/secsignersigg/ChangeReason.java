package welroren.secsignersigg;

/**
 * <p>Why a user was created or changed: its kind and its text, stored with the user's status.
 */
public class ChangeReason
{
	private final ChangeReasonType type;

	private final String description;

	/**
	 * Both values are stored as given, and neither is checked for null.
	 */
	public ChangeReason(ChangeReasonType type, String description)
	{
		this.type = type;
		this.description = description;
	}

	public ChangeReasonType getType()
	{
		return type;
	}

	public String getDescription()
	{
		return description;
	}
}
