package welroren.bo;

import java.util.Calendar;
import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * A weekly period of a schedule: it starts on dayOfWeek (1 = Monday .. 7 = Sunday) at hour:minute and lasts duration minutes; inside it the job repeats every intervalSeconds.
 */
public class SchedulePeriod extends BaseConfig implements Comparable<SchedulePeriod>
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "scheduleId", "dayOfWeek", "hour", "minute", "duration", "intervalSeconds" };

	private Long scheduleId;
	private Integer dayOfWeek;
	private Integer hour;
	private Integer minute;
	private Integer duration;
	private Integer intervalSeconds;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getScheduleId()
	{
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId)
	{
		this.scheduleId = scheduleId;
	}

	public Integer getDayOfWeek()
	{
		return dayOfWeek;
	}

	public void setDayOfWeek(Integer dayOfWeek)
	{
		this.dayOfWeek = dayOfWeek;
	}

	public Integer getHour()
	{
		return hour;
	}

	public void setHour(Integer hour)
	{
		this.hour = hour;
	}

	public Integer getMinute()
	{
		return minute;
	}

	public void setMinute(Integer minute)
	{
		this.minute = minute;
	}

	public Integer getDuration()
	{
		return duration;
	}

	public void setDuration(Integer duration)
	{
		this.duration = duration;
	}

	public Integer getIntervalSeconds()
	{
		return intervalSeconds;
	}

	public void setIntervalSeconds(Integer intervalSeconds)
	{
		this.intervalSeconds = intervalSeconds;
	}

	/**
	 * 10080; compareWith adds it to now to test periods that wrap past Sunday night.
	 */
	private static final int WEEK_MINUTES = 7 * 24 * 60;

	private int startMinute()
	{
		// Minute of the week from Monday 00:00, e.g. day 3 at 14:30 gives 2*1440 + 870 = 3750.
		// Null dayOfWeek, hour or minute throws NullPointerException on unboxing.
		return (dayOfWeek - 1) * 24 * 60 + hour * 60 + minute;
	}

	/**
	 * 0 if the time lies inside this period (also when the period runs past the end of the week),
	 * negative if the period is still to come in the week, positive if it is over.
	 */
	public int compareWith(Date time)
	{
		// Read in the default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		// Calendar counts Sunday as 1; adding 5 modulo 7 maps Monday to 0 and Sunday to 6,
		// matching startMinute.
		int day = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int now = day * 24 * 60 + cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		int start = startMinute();
		// A null or zero duration gives end == start, so no time ever matches.
		int end = start + (duration == null ? 0 : duration);
		// Example of wrapping: start Sunday 23:00 (10020), 120 minutes, end 10140; Monday 00:30
		// gives 30 + 10080 < 10140.
		if (now >= start && now < end || now + WEEK_MINUTES < end)
		{
			return 0;
		}
		return now < start ? -1 : 1;
	}

	/**
	 * Periods are ordered by their start in the week.
	 */
	@Override
	public int compareTo(SchedulePeriod other)
	{
		return Integer.compare(startMinute(), other.startMinute());
	}
}
