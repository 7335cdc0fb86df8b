package welroren.secsignersigg;

/**
 * The schedule that locks the users left inactive longer than the user config allows.
 */
public class InactiveUserLockScheduleType extends ScheduleType
{
	public InactiveUserLockScheduleType()
	{
		// The string given to ScheduleType differs per type. Keep it distinct.
		super("inactive-user-lock");
	}
}
