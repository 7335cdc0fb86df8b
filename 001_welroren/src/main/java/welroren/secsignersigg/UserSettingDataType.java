package welroren.secsignersigg;

/**
 * <p>The data types of user settings (UserSetting.dataTypeId).
 */
public class UserSettingDataType
{
	/** A boolean setting, held in UserSetting.booleanValue. */
	public static final Integer BOOLEAN = 4;
}
