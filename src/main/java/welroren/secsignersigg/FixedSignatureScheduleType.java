package welroren.secsignersigg;

/**
 * The schedule that fixes the signatures of workflows and reminds of it.
 */
public class FixedSignatureScheduleType extends ScheduleType
{
	public FixedSignatureScheduleType()
	{
		// Name passed to ScheduleType. It is the prefix of "fixed-signature-image".
		super("fixed-signature");
	}
}
