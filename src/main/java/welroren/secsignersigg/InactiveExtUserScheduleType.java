package welroren.secsignersigg;

/**
 * The schedule that deletes the external users left inactive longer than the user config allows.
 */
public class InactiveExtUserScheduleType extends ScheduleType
{
	public InactiveExtUserScheduleType()
	{
		// The string given to ScheduleType differs per type. Keep it distinct.
		super("inactive-external-users");
	}
}
