package welroren.secsignersigg;

import java.util.Locale;

/**
 * <p>The methods by which a signer proves to be the one invited, when opening a step (access) or
 * approving a signature: 1 none, 2 one-time code by e-mail, 3 one-time code by SMS, 4 password, 5
 * SecSign ID, 6 eID, 7 eID on the mobile phone.
 */
public final class ApprovalTextUtil
{
	/**
	 * The index is the method id. Slot 0 is null, so ids start at 1.
	 */
	private static final String[] NAMES = { null, "none", "mail", "sms", "password", "secsignid", "eid", "eidmobile" };

	private ApprovalTextUtil()
	{
	}

	/**
	 * The id of the method with the name (any case); 1 (none) for no name.
	 *
	 * @throws IllegalArgumentException for an unknown name
	 */
	public static int getMethodId(String name)
	{
		if (name == null || name.isBlank())
		{
			return 1;
		}
		// Locale.ROOT keeps lower-casing the same whatever the JVM's default locale is.
		String key = name.trim().toLowerCase(Locale.ROOT);
		// Starts at 1 to skip the null slot 0.
		for (int i = 1; i < NAMES.length; i++)
		{
			if (NAMES[i].equals(key))
			{
				return i;
			}
		}
		throw new IllegalArgumentException("Unknown approval method '" + name + "'.");
	}

	/**
	 * The name of the method with the id, e.g. "sms"; "method 9" for an unknown id.
	 */
	public static String getMethodName(int id)
	{
		// 0 and negative ids are unknown too, e.g. 0 gives "method 0".
		return id > 0 && id < NAMES.length ? NAMES[id] : "method " + id;
	}
}
