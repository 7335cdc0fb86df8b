package welroren.secsignersigg;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>Date parsing and calendar arithmetic (in the server's time zone).
 */
public final class DateUtils
{
	// the date forms that parseDate accepts
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd", "yyyy/MM/dd", "dd.MM.yyyy" };

	private static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm:ss";

	private DateUtils()
	{
	}

	/**
	 * Parses a date in the form yyyy-MM-dd, yyyy/MM/dd or dd.MM.yyyy.
	 */
	public static Date parseDate(String text) throws ParseException
	{
		// The patterns are tried in order and the first full match wins; "2022-01-21" and
		// "21.01.2022" are both accepted.
		for (String pattern : DATE_PATTERNS)
		{
			Date date = parseExactly(text, pattern);
			if (date != null)
			{
				return date;
			}
		}
		throw new ParseException("Not a date: " + text, 0);
	}

	/**
	 * Parses a date and time in the form dd.MM.yyyy HH:mm:ss.
	 */
	public static Date parseDateTime(String text) throws ParseException
	{
		Date date = parseExactly(text, DATE_TIME_PATTERN);
		if (date == null)
		{
			throw new ParseException("Not a date and time (dd.MM.yyyy HH:mm:ss): " + text, 0);
		}
		return date;
	}

	/**
	 * The date and time in the form that {@link #parseDateTime} reads.
	 */
	public static String format(Date date)
	{
		return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
	}

	// null unless the whole text is a valid date of the pattern
	private static Date parseExactly(String text, String pattern)
	{
		// A new format on each call, since SimpleDateFormat must not be shared between threads.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Strict parsing rejects "31.02.2022" instead of rolling it over into March.
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = text == null ? null : format.parse(text.trim(), position);
		// Requiring the whole text to be consumed rejects trailing text such as "21.01.2022 10:00"
		// in parseDate.
		return date != null && position.getIndex() == text.trim().length() ? date : null;
	}

	public static Date addDays(Date date, long days)
	{
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date addMinutes(Date date, long minutes)
	{
		return add(date, Calendar.MINUTE, minutes);
	}

	private static Date add(Date date, int field, long amount)
	{
		// Works in the server's default zone, so adding days across a daylight saving change keeps
		// the wall clock time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// An amount outside the int range throws ArithmeticException instead of wrapping around.
		calendar.add(field, Math.toIntExact(amount));
		return calendar.getTime();
	}
}
