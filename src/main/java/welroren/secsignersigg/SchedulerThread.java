package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import welroren.bo.SchedulePeriod;

/**
 * Thread that runs a ScheduleRunner at the times given by a set of schedule
 * periods.
 */
public class SchedulerThread extends Thread
{

	public SchedulerThread()
	{
	}

	public SchedulerThread(String name, ScheduleRunner runner)
	{
		this();
		schedulerName = name;
		scheduleRunner = runner;
	}

	/**
	 * Computes the first start right away, so a bad day-of-week in the periods fails here with a
	 * ConfigException instead of later inside run(). The base thread name is captured so run() can
	 * restore it after each run.
	 */
	public void configure(SchedulePeriodSet periods, long toleranceMillis) throws ConfigException
	{
		this.periods = periods;
		this.toleranceMillis = toleranceMillis;
		scheduledStart = computeNextStart(-1, -1, toleranceMillis, true);
		baseName = getName();
	}

	/**
	 * Returns the next start time. nextRunningStart is the previous start, or negative for "none
	 * yet", and runLatestBy caps an interval-driven start when positive. Periods are walked in set
	 * order and compareWith gives 0 for inside, negative for before and positive for after now.
	 */
	private final Date computeNextStart(long nextRunningStart, final long runLatestBy,
			final long toleranceMillis, boolean probablyFirstRun) throws ConfigException
	{
		Date now = new Date();
		SchedulePeriod activePeriod = null;
		SchedulePeriod nextPeriod = null;
		boolean first = true;
		for (Iterator<SchedulePeriod> iter = periods.iterator(); iter.hasNext();)
		{
			SchedulePeriod sp = iter.next();
			int comp = sp.compareWith(now);
			if (comp == 0)
			{
				activePeriod = sp;
				if (iter.hasNext())
				{
					nextPeriod = iter.next();
				}
				break;
			}
			else if (comp < 0)
			{
				// Only the first period can be preceded by a period that started late on the
				// previous day and is still running past midnight.
				if (first && periods.size() > 1)
				{
					// check if late last period is active after midnight
					SchedulePeriod last = periods.last();
					if (last.compareWith(now) == 0)
					{
						activePeriod = last;
						break;
					}
				}
				nextPeriod = sp;
				break;
			}
			else
			{
				// now is after that SchedulePeriod
				first = false;
			}
		}
		long start = -1;
		if (null != activePeriod)
		{
			Integer i = activePeriod.getIntervalSeconds();
			int interval = 0;
			if (null != i)
			{
				interval = i;
			}
			// Periods without an interval of at least one second run once at their start and never
			// repeat inside the period.
			if (1 <= interval)
			{
				if (nextRunningStart < 0)
				{
					// currently it is no active running time, start the active
					// period
					long n = now.getTime();
					// compute next start
					nextRunningStart = computeNextRunMillis(activePeriod, n, true);
					start = nextRunningStart;
					// skip forward in interval steps until now is reached
					while (start < n)
					{
						start += (interval * 1_000L);
					}
				}
				else
				{
					// A wished start (runLatestBy) earlier than the regular next interval step
					// wins.
					start = nextRunningStart + interval * 1_000;
					if (runLatestBy > 0 && runLatestBy < start)
					{
						start = runLatestBy;
					}
				}
				Date startDate = new Date(start);
				// If stepping leaves the active period, scheduling falls through to the next
				// period's start.
				if (0 != activePeriod.compareWith(startDate))
				{
					// the next running time is outside of the active period
					start = -1;
				}
			}
		}
		if (start < 0)
		{
			if (null == nextPeriod)
			{
				// nextPeriod is set if we found the upcoming period while
				// looking for the current (active) one.
				// If there is no next period, now is after the last. Then
				// choose the first period
				nextPeriod = periods.first();
			}
			if (nextRunningStart < 0)
			{
				nextRunningStart = now.getTime();
			}
			start = computeNextRunMillis(nextPeriod, nextRunningStart, false);
		}

		// Jitter and reservation are applied only on this path. The probable next run computed
		// after each start passes false, so it reserves no slot.
		if (probablyFirstRun && toleranceMillis > 0)
		{
			// additional random latency of up to 1023 millis
			start = start + (random.nextInt() & 0x000003FF);
			// Starts of all schedulers in this JVM are spread at least toleranceMillis apart.
			// After the 10th retry the start is kept even if it is still close, so at most 11
			// shifts are added.
			for (int i = 0; !reserveStart(start, toleranceMillis); i++)
			{
				Log.debug("Planned start at " + new Date(start) + " is rather close to another scheduler's start. Will wait "
						+ toleranceMillis + " more millis.");
				start += toleranceMillis;
				if (i >= 10)
				{
					Log.debug("Rescheduled the planned start 10 times. Will use it anyway.");
					break;
				}
			}
		}
		return new Date(start);
	}

	/**
	 * With active set, this returns the most recent occurrence of the period start that is not
	 * after the given time. Otherwise it returns the first occurrence strictly after it. Both
	 * results are on the weekly grid.
	 */
	private static long computeNextRunMillis(final SchedulePeriod schedulePeriod, long currentRunTimeMillis, boolean active)
			throws ConfigException
	{
		// compute next start
		Date current = new Date(currentRunTimeMillis);
		int id = schedulePeriod.getDayOfWeek();
		// Calendar DAY_OF_[WEEK | YEAR] constants start DAY with 1 but
		// scheduling ones start with Monday = 1 and Friday = 5. See Javadoc
		// of Calendar.
		int dayID;
		switch (id)
		{
			case 1:
				dayID = Calendar.MONDAY;
				break;
			case 2:
				dayID = Calendar.TUESDAY;
				break;
			case 3:
				dayID = Calendar.WEDNESDAY;
				break;
			case 4:
				dayID = Calendar.THURSDAY;
				break;
			case 5:
				dayID = Calendar.FRIDAY;
				break;
			case 6:
				dayID = Calendar.SATURDAY;
				break;
			case 7:
				dayID = Calendar.SUNDAY;
				break;
			default:
				throw new ConfigException("Invalid day-of-week ID: " + id);
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(current);
		// Setting DAY_OF_WEEK moves within the Calendar's current week, which may land before or
		// after current. The week correction below fixes that.
		cal.set(Calendar.DAY_OF_WEEK, dayID);
		cal.set(Calendar.HOUR_OF_DAY, schedulePeriod.getHour());
		cal.set(Calendar.MINUTE, schedulePeriod.getMinute());
		// ignore seconds
		cal.set(Calendar.SECOND, 0);
		if (active)
		{
			if (cal.getTime().after(current))
			{
				// The date for the first run in the active period is after the
				// current time. Undo one week.
				cal.add(Calendar.WEEK_OF_YEAR, -1);
			}
		}
		else
		{
			if (!cal.getTime().after(current))
			{
				// That date and time is not after the current one. Add one
				// week.
				cal.add(Calendar.WEEK_OF_YEAR, 1);
			}
		}
		return cal.getTime().getTime();
	}

	@Override
	public void run()
	{
		Log.info("Starting Scheduler '" + schedulerName + "'");

		SimpleDateFormat df = createDateFormat();

		if (null != scheduledStart)
		{
			String startString = df.format(scheduledStart);
			Log.info("First scheduled run of '" + schedulerName + "' at " + startString);
			try
			{
				sleepUntil(scheduledStart);
			}
			catch (InterruptedException ignored)
			{
				String message = "Scheduler " + schedulerName + " interrupted while waiting for its first start: "
						+ ignored;
				if (stopRequested)
				{
					Log.debug(message + ", because schedule shall end.");
				}
				else
				{
					Log.warn(message);
				}
			}
		}
		if (stopRequested)
		{
			Log.warn("Scheduler '" + schedulerName + "' ends before its first run.");
			return;
		}

		Date date = scheduledStart;
		long additionalStart = 0L;
		boolean endRun = false;
		// A runLimit of 0 means unlimited. Otherwise up to runLimit + 1 runs happen, or fewer once
		// execute returns true.
		for (int limitedRuns = 0; (runLimit == 0 || limitedRuns <= runLimit) && !endRun;)
		{
			// nextStart is 0 only before the first run, which has already slept until
			// scheduledStart.
			if (nextStart != 0L)
			{
				try
				{
					date = computeNextStart(nextStart, additionalStart, toleranceMillis, true);
					additionalStart = 0L;
				}
				catch (Exception err)
				{
					Log.error(err, "Next scheduled run of '" + schedulerName + "' cannot be computed. Schedule ends");
					return;
				}
				String startString = df.format(date);
				Log.debug("Next scheduled run of '" + schedulerName + "' at " + startString);
				try
				{
					sleepUntil(date);
				}
				catch (InterruptedException ignored)
				{
					String message = "Scheduler " + schedulerName + " interrupted while waiting for its next run: "
							+ ignored;
					if (stopRequested)
					{
						Log.debug(message + ", because schedule shall end.");
					}
					else
					{
						Log.error(message);
					}
				}
				if (stopRequested)
				{
					Log.info("Scheduler ends '" + schedulerName + "'");
					return;
				}
			}

			long masstStart = System.currentTimeMillis();
			try
			{
				// This is only advertised to the schedule and does not affect the actual next
				// start.
				Date nextMassStart = computeNextStart(System.currentTimeMillis(), 0L, toleranceMillis, false);
				scheduleRunner.getSchedule().setProbableNextRun(nextMassStart);
			}
			catch (Exception x)
			{
				Log.error("Probable next scheduled run of '" + schedulerName + "' cannot be computed: " + x.getMessage());
			}

			++runCount;
			setName("run" + runCount + ">" + baseName);
			try
			{
				endRun = scheduleRunner.execute(true);
			}
			finally
			{
				// The thread name carries the run number only while execute runs.
				setName(baseName);
			}
			if (null != scheduleRunner)
			{
				Date wishStart = scheduleRunner.getSchedule().getWishedStart();
				if (null != wishStart)
				{
					scheduleRunner.getSchedule().setWishedStart(null);
					// only accept the schedule's wish if it is after the
					// current start.
					SimpleDateFormat tmpDF = createDateFormat();
					Log.debug("Schedule '" + schedulerName + "' wishes to be started again at "
							+ tmpDF.format(wishStart));
					// A wish counts only if it lies after the start of this run. It is passed as
					// runLatestBy and only brings the next interval start forward.
					if (wishStart.getTime() > masstStart)
					{
						// accept the wish only if it is not in the past
						additionalStart = wishStart.getTime();
					}
					else
					{
						Log.warn("Schedule '" + schedulerName + "' wishes to be started again at "
								+ tmpDF.format(wishStart)
								+ " but that's before the current start. Therefore the wish is most likely not reasonable and will be denied.");
					}
				}
			}
			limitedRuns += runLimit == 0 ? 0 : 1;
			// The next computation is based on the planned start rather than the actual one, so a
			// run that took a long time does not shift the grid.
			nextStart = date == null ? masstStart : date.getTime();
		}
	}

	/**
	 * The flag is set before interrupting so the interrupted sleep sees it and ends quietly.
	 */
	public void requestStop()
	{
		stopRequested = true;
		interrupt();
	}

	private static SimpleDateFormat createDateFormat()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public long getNextStart()
	{
		return nextStart;
	}

	/**
	 * Static and synchronized because the reservation list is shared by all scheduler threads.
	 * Reservations in the past are pruned while scanning.
	 */
	private static synchronized boolean reserveStart(long afterTime, long windowSize)
	{
		Date now = new Date();
		for (Iterator<Date> iter = reservedStarts.iterator(); iter.hasNext();)
		{
			Date date = iter.next();
			if (date.before(now))
			{
				// it was reserved before now
				iter.remove();
			}
			else if (windowSize > Math.abs(date.getTime() - afterTime))
			{
				return false;
			}
		}
		reservedStarts.add(new Date(afterTime));
		return true;
	}

	private final void sleepUntil(Date date) throws InterruptedException
	{
		// The thread wakes 50 ms after the target and accepts being within 50 ms of that, so it
		// never runs early.
		long wake = date.getTime() + 50;
		while (true)
		{
			long diff = wake - System.currentTimeMillis();
			if (diff < 50)
			{
				break;
			}
			if (diff > 1000)
			{
				// sleep only 99 % of the remaining time and check again
				diff = (long) (diff * 0.99);
			}
			Log.trace("Schedule '" + schedulerName + "' will sleep " + diff + " millis");
			Thread.sleep(diff);
		}
	}

	private ScheduleRunner scheduleRunner;

	private String schedulerName;

	private Date scheduledStart;

	private int runLimit;

	private long runCount;

	private SchedulePeriodSet periods;

	private boolean stopRequested;

	private String baseName;

	private long nextStart;

	private long toleranceMillis;

	private static Collection<Date> reservedStarts = new LinkedList<>();

	private Random random = new Random();
}
