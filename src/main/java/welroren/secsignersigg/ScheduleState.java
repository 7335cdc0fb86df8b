package welroren.secsignersigg;

import java.util.Date;

/**
 * <p>The state of a running schedule its job and its thread share: when the schedule probably runs
 * next, and when the job wishes to be run again (before its next regular run).
 */
public class ScheduleState
{
	/**
	 * volatile, so a value set by one thread is seen by any other that reads it.
	 */
	private volatile Date probableNextRun;
	private volatile Date wishedStart;

	public Date getProbableNextRun()
	{
		return probableNextRun;
	}

	public void setProbableNextRun(Date probableNextRun)
	{
		this.probableNextRun = probableNextRun;
	}

	/**
	 * null means no wish; SchedulerThread clears it after each run.
	 */
	public Date getWishedStart()
	{
		return wishedStart;
	}

	public void setWishedStart(Date wishedStart)
	{
		this.wishedStart = wishedStart;
	}
}
