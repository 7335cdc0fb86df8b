package welroren.mobile.bo;

/**
 * The kind of a mobile device (the operating system of the SecSign ID app it runs);
 * {@link MobileDevice#getMobileDeviceTypeId()} holds its value.
 */
public enum MobileDeviceType
{
	/**
	 * fromValue returns the first type with a matching value, so the values must stay unique.
	 */
	IOS(1, "iOS"),
	ANDROID(2, "Android"),
	MACOS(3, "macOS"),
	WINDOWS(4, "Windows");

	private final int value;
	private final String displayName;

	MobileDeviceType(int value, String displayName)
	{
		this.value = value;
		this.displayName = displayName;
	}

	/**
	 * The type with the value, or null for an unknown value.
	 */
	public static MobileDeviceType fromValue(int value)
	{
		// values() returns a fresh copy of the constants on each call.
		for (MobileDeviceType type : values())
		{
			if (type.value == value)
			{
				return type;
			}
		}
		return null;
	}

	/**
	 * The readable name of the type with the value; an unknown value is named by its number.
	 */
	public static String getName(int value)
	{
		MobileDeviceType type = fromValue(value);
		// For example, getName(4) gives "Windows" and getName(7) gives "Unknown (7)".
		return type == null ? "Unknown (" + value + ")" : type.displayName;
	}
}
