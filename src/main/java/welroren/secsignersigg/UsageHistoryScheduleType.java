package welroren.secsignersigg;

/**
 * The schedule that deletes the usage history older than the user config keeps it.
 */
public class UsageHistoryScheduleType extends ScheduleType
{
	public UsageHistoryScheduleType()
	{
		// The key "usage-history" passed here names this schedule type.
		super("usage-history");
	}
}
