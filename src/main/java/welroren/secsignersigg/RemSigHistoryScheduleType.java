package welroren.secsignersigg;

/**
 * The schedule that deletes the remote signature history older than its retention days.
 */
public class RemSigHistoryScheduleType extends ScheduleType
{
	public RemSigHistoryScheduleType()
	{
		// The schedule's key; changing it gives the schedule a different name.
		super("remote-signature-history");
	}
}
