package welroren.secsignersigg;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

/**
 * <p>Writes verification reports as text for the user, in the user's language (texts 10290000 to
 * 10290003 of the message bundle).
 */
public final class ReportFormatter
{
	private static final MessageSource TEXTS = new MessageSource();

	private ReportFormatter()
	{
	}

	/**
	 * @return one paragraph per signer: its number, name, signing time and status, then its
	 *         findings, one a line
	 */
	public static String format(List<VerificationReport> reports, String language)
	{
		StringBuilder text = new StringBuilder();
		// Locale.forLanguageTag throws on null, so a null language formats the signing times in
		// the root locale.
		DateFormat dates = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, null == language ? Locale.ROOT : Locale.forLanguageTag(language));
		for (VerificationReport report : reports)
		{
			// Every paragraph ends with a newline, so this extra one puts an empty line between
			// signers, and only from the second signer on.
			if (text.length() > 0)
			{
				text.append('\n');
			}
			// Signers are counted from 1 for the reader: index 0 prints as 1.
			text.append(TEXTS.getMessage("10290000", language)).append(' ').append(report.getSignerIndex() + 1);
			if (null != report.getSigner())
			{
				text.append(": ").append(report.getSigner());
			}
			if (null != report.getSigningTime())
			{
				text.append(" (").append(dates.format(report.getSigningTime())).append(')');
			}
			// The status picks its text by offset from 10290001: status 0 gives text 10290001,
			// status 2 gives 10290003.
			text.append(" - ").append(TEXTS.getMessage(String.valueOf(10290001 + report.getStatus()), language)).append('\n');
			for (String finding : report.getFindings())
			{
				text.append("  ").append(finding).append('\n');
			}
		}
		return text.toString();
	}
}
