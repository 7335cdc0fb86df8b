package welroren.secsignersigg;

/**
 * <p>The flows of an eID identification, by the type the org's eID settings make active.
 */
public final class EidIdentificationType
{
	private EidIdentificationType()
	{
	}

	/** The name of the flow of the type: 1 TCToken, 2 alternate. */
	public static String describe(int type)
	{
		switch (type)
		{
			case 1:
				return "TCToken flow";
			case 2:
				return "alternate flow";
			default:
				// Unknown types still get a name that includes the number, for example "unknown
				// flow 5", so logging them never fails.
				return "unknown flow " + type;
		}
	}
}
