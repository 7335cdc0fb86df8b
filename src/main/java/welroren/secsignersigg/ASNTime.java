package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * <p>An ASN.1 time in UTC: a GeneralizedTime to the millisecond (trailing zeros of the fraction left
 * out, as DER asks) or a UTCTime to the second.
 */
public class ASNTime extends DerObject
{
	private static final DateTimeFormatter GENERALIZED = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
	private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuMMddHHmmss");

	private final Date date;
	private final boolean generalized;

	/**
	 * @param generalized true for a GeneralizedTime, false for a UTCTime
	 */
	public ASNTime(Date date, boolean generalized)
	{
		this.date = date;
		this.generalized = generalized;
	}

	/**
	 * Decodes the contents of a GeneralizedTime or a UTCTime; only the forms DER allows (UTC, "Z").
	 */
	static ASNTime parse(byte[] contents, boolean generalized) throws ParseException
	{
		String text = new String(contents, StandardCharsets.US_ASCII);
		int digits = generalized ? 14 : 12;
		if (text.length() < digits + 1 || !text.endsWith("Z"))
		{
			throw new ParseException("Not a DER time: " + text, 0);
		}
		try
		{
			LocalDateTime time = LocalDateTime.parse(text.substring(0, digits), generalized ? GENERALIZED : UTC);
			// UTCTime has a two-digit year, which "uu" reads as 2000 to 2099, so years from 2050
			// on move back a century: "49..." gives 2049, "50..." gives 1950.
			if (!generalized && time.getYear() >= 2050)
			{
				time = time.minusYears(100);
			}
			long millis = time.toInstant(ZoneOffset.UTC).toEpochMilli();
			String fraction = text.substring(digits, text.length() - 1);
			if (!fraction.isEmpty())
			{
				if (!generalized || !fraction.matches("\\.\\d+"))
				{
					throw new ParseException("Not a DER time: " + text, digits);
				}
				// The fraction is padded or cut to three digits: ".5" gives 500 ms, ".12345" gives
				// 123 ms.
				millis += Integer.parseInt((fraction.substring(1) + "00").substring(0, 3));
			}
			return new ASNTime(new Date(millis), generalized);
		}
		catch (DateTimeParseException e)
		{
			throw new ParseException("Not a DER time: " + text, e.getErrorIndex());
		}
	}

	public Date getDate()
	{
		return date;
	}

	@Override
	int derClass()
	{
		return 0;
	}

	@Override
	int derTag()
	{
		// Universal tags: 24 is GeneralizedTime, 23 is UTCTime.
		return generalized ? 24 : 23;
	}

	@Override
	byte[] contents()
	{
		LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
		String text = time.format(generalized ? GENERALIZED : UTC);
		int millis = time.getNano() / 1_000_000;
		if (generalized && millis != 0)
		{
			// Trailing zeros are dropped: 500 ms gives ".5", 120 ms gives ".12". With 0 ms there
			// is no fraction at all.
			text += String.format(".%03d", millis).replaceAll("0+$", "");
		}
		return (text + "Z").getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	public String toString()
	{
		return date.toInstant().toString();
	}
}
