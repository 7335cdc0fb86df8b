package welroren.secsignersigg;

import java.util.Set;

/**
 * <p>A phone number in international form: the country calling code and the number within the
 * country (the trailing digits), e.g. "+49 1701234567" has the country code "49" and the trailing
 * part "1701234567".
 */
public class PhoneNumber
{
	/** The country calling codes of two digits (E.164); "1" and "7" have one, all others three. */
	private static final Set<String> TWO_DIGIT_CODES = Set.of("20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43",
			"44", "45", "46", "47", "48", "49", "51", "52", "53", "54", "55", "56", "57", "58", "60", "61", "62", "63", "64", "65", "66",
			"81", "82", "84", "86", "90", "91", "92", "93", "94", "95", "98");

	private final String countryCode;
	private final String trailing;

	private PhoneNumber(String countryCode, String trailing)
	{
		this.countryCode = countryCode;
		this.trailing = trailing;
	}

	/**
	 * The number of the country code and the trailing part (digits; a leading '+' or "00" of the
	 * country code and a leading '0' of the trailing part are dropped).
	 *
	 * @throws IllegalArgumentException if either part has no digits
	 */
	public static PhoneNumber build(String countryCode, String trailing)
	{
		String code = digits(countryCode);
		// digits has already removed any '+'; a leading "00" is stripped once, e.g. "0049" gives
		// "49".
		if (code.startsWith("00"))
		{
			code = code.substring(2);
		}
		String rest = digits(trailing);
		// Only one '0' is dropped: "0170" gives "170", while "00170" gives "0170".
		if (rest.startsWith("0"))
		{
			rest = rest.substring(1);
		}
		if (code.isEmpty() || rest.isEmpty())
		{
			throw new IllegalArgumentException("The phone number '" + countryCode + "' '" + trailing + "' lacks its country code or number.");
		}
		return new PhoneNumber(code, rest);
	}

	/**
	 * Reads a number in international form, "+49 170 1234567", "+491701234567" or
	 * "00491701234567": where a blank follows the country code it ends it, else the code is
	 * recognised by its length.
	 *
	 * @throws IllegalArgumentException if the text is no number in international form
	 */
	public static PhoneNumber parse(String text)
	{
		// Null is read as empty text and so fails for lacking a country code.
		String value = text == null ? "" : text.trim();
		String international;
		if (value.startsWith("+"))
		{
			// Blanks after the '+' or "00" are dropped, so "+ 49 170 1234567" is read as well.
			international = value.substring(1).trim();
		}
		else if (value.startsWith("00"))
		{
			international = value.substring(2).trim();
		}
		else
		{
			throw new IllegalArgumentException("The phone number '" + text + "' has no country code.");
		}
		int blank = international.indexOf(' ');
		// The part before the blank is taken as the country code only when it is all digits, e.g.
		// "49 170 1234567" gives "49" and "1701234567". "(49) 170" does not qualify and is read by
		// length instead.
		if (blank > 0 && digits(international.substring(0, blank)).length() == blank)
		{
			return build(international.substring(0, blank), international.substring(blank + 1));
		}
		String all = digits(international);
		// E.g. "12025550100" gives the code "1", "491701234567" gives "49" and "353871234567"
		// gives "353".
		int length = all.startsWith("1") || all.startsWith("7") ? 1 : all.length() >= 2 && TWO_DIGIT_CODES.contains(all.substring(0, 2)) ? 2 : 3;
		// At least one digit must follow the country code.
		if (all.length() <= length)
		{
			throw new IllegalArgumentException("The phone number '" + text + "' is too short.");
		}
		// build also drops a leading '0' here, e.g. "+4901701234567" gives the trailing part
		// "1701234567".
		return build(all.substring(0, length), all.substring(length));
	}

	private static String digits(String text)
	{
		return text == null ? "" : text.replaceAll("[^0-9]", "");
	}

	/** The country calling code, digits without '+'. */
	public String getCountryCode()
	{
		return countryCode;
	}

	/** The number within the country, digits. */
	public String getTrailing()
	{
		return trailing;
	}

	/** The number as one text: "+", the country code and the trailing digits. */
	public String getNumber()
	{
		// No separator: code 49 and trailing part 1701234567 give "+491701234567".
		return "+" + countryCode + trailing;
	}

	@Override
	public String toString()
	{
		return getNumber();
	}
}
