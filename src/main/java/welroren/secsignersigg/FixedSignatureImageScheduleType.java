package welroren.secsignersigg;

/**
 * The schedule that activates the fixed signature images and reminds of it.
 */
public class FixedSignatureImageScheduleType extends ScheduleType
{
	public FixedSignatureImageScheduleType()
	{
		// Name passed to ScheduleType. It differs from "fixed-signature" only by its suffix.
		super("fixed-signature-image");
	}
}
