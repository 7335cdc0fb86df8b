package welroren.secsignersigg;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * <p>A line of a verification report: its message code and the values it names. Its text is the
 * message "verifyreport.&lt;code&gt;" of the portal's texts in the report's language.
 */
public class ReportMessage
{
	/** Codes of the report's lines (those of the overall report: title, result, end). */
	static final int TITLE = 3000;
	static final int RESULT = 2006;
	static final int ALL_VALID = 4006;
	static final int NOT_VALID = 6039;
	static final int SEPARATOR = 14;
	static final int END = 1009;
	static final int SIGNER = 100;
	static final int DOCUMENT = 101;
	static final int SIGNING_TIME = 102;
	static final int INTACT = 103;
	static final int NOT_INTACT = 104;
	static final int CERTIFICATE = 105;
	static final int QUALIFIED = 106;
	static final int CERTIFICATE_VALID = 107;
	static final int CERTIFICATE_INVALID = 108;
	static final int OCSP = 109;
	static final int CRL = 110;
	static final int REVOKED = 111;
	static final int TIMESTAMP = 112;
	static final int EVIDENCE = 113;
	static final int REQUIREMENT = 114;
	static final int SIGNER_OF = 116;
	static final int CHECKED_BY = 117;
	static final int NOTE = 118;

	private final int code;
	private final Object[] values;

	public ReportMessage(int code, Object... values)
	{
		this.code = code;
		this.values = values;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * The line's text in the language (English where the language has none).
	 */
	public String getText(String language)
	{
		String pattern;
		try
		{
			// A language without this message falls back to the texts asked for with no language.
			pattern = new MessageSource().getMessage("verifyreport." + code, language);
		}
		catch (MissingResourceException e)
		{
			// Only the first lookup is guarded; a miss here propagates to the caller.
			pattern = new MessageSource().getMessage("verifyreport." + code, null);
		}
		// Locale.forLanguageTag throws on null, hence the root locale. The locale shapes the
		// numbers and dates among the values, and MessageFormat's quoting rules apply to the
		// pattern.
		return new MessageFormat(pattern, null == language ? Locale.ROOT : Locale.forLanguageTag(language)).format(values);
	}
}
