package welroren.secsignersigg;

/**
 * <p>The data types of user settings (UserSetting.dataTypeId).
 */
public class UserSettingDataType
{
	/** A boolean setting, held in UserSetting.booleanValue. */
	public static final Integer BOOLEAN = 4;

	/**
	 * The name of the data type, e.g. "boolean"; "type 7" for a type without a name.
	 */
	public static String toTypeName(int dataTypeId)
	{
		return dataTypeId == BOOLEAN ? "boolean" : "type " + dataTypeId;
	}
}
