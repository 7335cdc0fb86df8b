package welroren.secsignersigg;

/**
 * <p>The job a {@link SchedulerThread} runs at the times of its schedule.
 */
public abstract class ScheduleRunner
{
	/**
	 * One state per runner, made with it; its thread reads and clears the wished start after each
	 * run.
	 */
	private final ScheduleState schedule = new ScheduleState();

	/**
	 * The state of the schedule (next run, wished start).
	 */
	public ScheduleState getSchedule()
	{
		return schedule;
	}

	/**
	 * Runs the job once.
	 *
	 * @param scheduled whether the run is one of the schedule (not one asked for otherwise)
	 * @return whether the schedule shall end
	 */
	public abstract boolean execute(boolean scheduled);
}
