package welroren.secsignerext;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the pages show them.
 */
public final class DateFormatter {

	private DateFormatter() {
	}

	/**
	 * The date in the locale's long form, e.g. "March 5, 2025"; null for no date.
	 */
	public static String format(Date date, Locale locale) {
		return date == null ? null : DateFormat.getDateInstance(DateFormat.LONG, locale).format(date);
	}

	/**
	 * The time the number of days before now.
	 */
	public static Date daysAgo(int days) {
		// 24L makes the product long arithmetic, so large day counts cannot overflow int; each day
		// counts as exactly 24 hours.
		return new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
	}
}
