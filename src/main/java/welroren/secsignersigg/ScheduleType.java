package welroren.secsignersigg;

/**
 * <p>A kind of scheduled job of an organisation. Its extra data is stored with each of the
 * organisation's schedules of that kind (OrgSchedule.extraData), so it names the one schedule of
 * the kind that {@link ScheduleService#findSchedule} finds for an organisation.
 */
public abstract class ScheduleType
{
	/**
	 * Stored with each schedule of the kind, so changing it leaves the existing schedules unfound
	 * by findSchedule.
	 */
	private final String extraData;

	protected ScheduleType(String extraData)
	{
		this.extraData = extraData;
	}

	public String getExtraData()
	{
		return extraData;
	}
}
