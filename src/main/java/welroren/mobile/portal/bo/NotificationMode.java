package welroren.mobile.portal.bo;

/**
 * <p>When the donor of a shared access link is told by e-mail that the link was used
 * ({@link SharedAccess#getNotifyDonorMode()}).
 */
public final class NotificationMode
{
	/** The donor is not told. */
	public static final int NEVER = 0;
	/** The donor is told of each use. */
	public static final int EACH_ACCESS = 1;
	/** The donor is told of the first use only. */
	public static final int FIRST_ACCESS = 2;

	/**
	 * The class holds only constants and a static method, so no instance is ever made.
	 */
	private NotificationMode()
	{
	}

	/**
	 * The mode in words, for the log (e.g. "on each access").
	 */
	public static String describe(int mode)
	{
		switch (mode)
		{
			case NEVER:
				return "never";
			case EACH_ACCESS:
				return "on each access";
			case FIRST_ACCESS:
				return "on the first access";
			default:
				// Any other value still gets a text: describe(5) gives "in mode 5". The parameter
				// is an int, so passing a null Integer throws on unboxing.
				return "in mode " + mode;
		}
	}
}
