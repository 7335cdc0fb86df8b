package welroren.secsignersigg;

/**
 * <p>A boolean user setting as shown to the user: its type ("boolean"), key, message id of its label
 * and value.
 */
public class BooleanSettingDto extends TransferObject
{
	private static final long serialVersionUID = 1L;

	private final String type;
	private final String key;
	private final String settingId;
	private final Boolean value;

	/**
	 * All fields are final and there are no setters, so a DTO never changes after construction.
	 */
	public BooleanSettingDto(String type, String key, String settingId, Boolean value)
	{
		this.type = type;
		this.key = key;
		this.settingId = settingId;
		this.value = value;
	}

	public String getType()
	{
		return type;
	}

	public String getKey()
	{
		return key;
	}

	public String getSettingId()
	{
		return settingId;
	}

	public Boolean getValue()
	{
		return value;
	}
}
