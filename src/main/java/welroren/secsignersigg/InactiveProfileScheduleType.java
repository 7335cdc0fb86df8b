package welroren.secsignersigg;

/**
 * The schedule that deletes the identity profiles left inactive longer than the user config allows.
 */
public class InactiveProfileScheduleType extends ScheduleType
{
	public InactiveProfileScheduleType()
	{
		// The string given to ScheduleType differs per type. Keep it distinct.
		super("inactive-profiles");
	}
}
