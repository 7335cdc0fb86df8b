package welroren.secsignersigg;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>String helpers and the page template engine. Templates hold placeholders in the form
 * "%name%"; the maps passed in are keyed by the full placeholder ("%name%"). A section of a
 * template is the text between two occurrences of the same marker (markers may sit inside HTML
 * comments: "&lt;!--%name%--&gt;...&lt;!--%name%--&gt;").
 */
public final class StringUtils
{
	// the placeholder that replaceJson fills
	private static final String JSON_PLACEHOLDER = "%json%";

	// the named character references that decodeEntities knows, and their characters
	private static final String[] ENTITY_NAMES = { "amp", "lt", "gt", "quot", "apos", "nbsp", "auml", "ouml", "uuml",
		"Auml", "Ouml", "Uuml", "szlig", "euro" };

	/**
	 * One character per name in ENTITY_NAMES, in the same order; decodeEntities picks by index, so
	 * both must change together.
	 */
	private static final String ENTITY_CHARS = "&<>\"'\u00a0\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df\u20ac";

	private StringUtils()
	{
	}

	// emptiness

	public static boolean isEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s)
	{
		return !isEmpty(s);
	}

	public static boolean isNullOrEmpty(String s)
	{
		return isEmpty(s);
	}

	/**
	 * True for null and for strings of white space only.
	 */
	public static boolean isBlank(String s)
	{
		return s == null || s.isBlank();
	}

	public static boolean isNotBlank(String s)
	{
		return !isBlank(s);
	}

	public static boolean hasText(String s)
	{
		return !isBlank(s);
	}

	public static boolean allBlank(String... values)
	{
		// A null array and an empty array both count as all blank.
		return values == null || Arrays.stream(values).allMatch(StringUtils::isBlank);
	}

	/**
	 * True if the array holds at least one byte.
	 */
	public static boolean hasContent(byte[] data)
	{
		return data != null && data.length > 0;
	}

	public static boolean hasValue(byte[] data)
	{
		return hasContent(data);
	}

	public static boolean isEmpty(byte[] data)
	{
		return !hasContent(data);
	}

	public static boolean isNotEmpty(byte[] data)
	{
		return hasContent(data);
	}

	public static boolean isNonEmpty(byte[] data)
	{
		return hasContent(data);
	}

	// comparison and character classes

	/**
	 * Null-safe: two nulls are equal, null and a string are not.
	 */
	public static boolean equalsIgnoreCase(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean isEqualIgnoreCase(String a, String b)
	{
		return equalsIgnoreCase(a, b);
	}

	/**
	 * False if either string is null.
	 */
	public static boolean containsIgnoreCase(String text, String part)
	{
		return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
	}

	/**
	 * True if the string is not empty and holds decimal digits only.
	 */
	public static boolean isNumeric(String s)
	{
		// Only ASCII digits count, so signs, spaces and decimal points give false; length is not
		// checked, so a true result may still overflow a long.
		return isNotEmpty(s) && s.chars().allMatch(c -> c >= '0' && c <= '9');
	}

	/**
	 * True if the string is not empty and holds hexadecimal digits only (either case).
	 */
	public static boolean isHex(String s)
	{
		return isNotEmpty(s) && s.chars().allMatch(c -> Character.digit(c, 16) >= 0);
	}

	// content types

	public static boolean isPdf(byte[] data)
	{
		// The PDF header may follow some junk within the first 1024 bytes.
		return data != null && prefix(data, 1024, StandardCharsets.ISO_8859_1).contains("%PDF-");
	}

	public static boolean isZip(byte[] data)
	{
		// "PK\3\4" starts a local file header; "PK\5\6" is the end record that an empty archive
		// begins with.
		return startsWith(data, 'P', 'K', 3, 4) || startsWith(data, 'P', 'K', 5, 6);
	}

	/**
	 * @param size if not null and the data is a GIF, receives the width and height of its screen
	 */
	public static boolean isGif(byte[] data, int[] size)
	{
		boolean gif = startsWith(data, 'G', 'I', 'F', '8', '7', 'a') || startsWith(data, 'G', 'I', 'F', '8', '9', 'a');
		// Width and height sit at bytes 6 to 9, so shorter data or a smaller array leaves size
		// untouched.
		if (gif && size != null && size.length >= 2 && data.length >= 10)
		{
			// Little-endian 16-bit values: bytes 0x40 0x01 give 0x0140, i.e. 320.
			size[0] = (data[6] & 0xFF) | (data[7] & 0xFF) << 8;
			size[1] = (data[8] & 0xFF) | (data[9] & 0xFF) << 8;
		}
		return gif;
	}

	/**
	 * @param charset the encoding of the data; null for UTF-8
	 */
	public static boolean isXml(byte[] data, String charset)
	{
		return textStart(data, charset).startsWith("<?xml");
	}

	public static boolean isHtml(byte[] data, String charset)
	{
		String start = textStart(data, charset).toLowerCase();
		return start.startsWith("<!doctype html") || start.startsWith("<html");
	}

	public static boolean isRtf(byte[] data, String charset)
	{
		return textStart(data, charset).startsWith("{\\rtf");
	}

	/**
	 * True if the data is valid in the charset and holds no control characters other than tab,
	 * line feed, form feed and carriage return.
	 */
	public static boolean isText(byte[] data, String charset)
	{
		if (data == null)
		{
			return false;
		}
		try
		{
			// REPORT makes bad or unmappable bytes throw instead of becoming U+FFFD, so such data
			// is not text. Empty data counts as text.
			String text = charset(charset).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
			return text.chars().noneMatch(c -> Character.isISOControl(c) && "\t\n\f\r".indexOf(c) < 0);
		}
		catch (CharacterCodingException e)
		{
			return false;
		}
	}

	private static boolean startsWith(byte[] data, int... signature)
	{
		// Bytes are compared unsigned (0 to 255), matching the int signature values; shorter data
		// never matches.
		if (data == null || data.length < signature.length)
		{
			return false;
		}
		for (int i = 0; i < signature.length; i++)
		{
			if ((data[i] & 0xFF) != signature[i])
			{
				return false;
			}
		}
		return true;
	}

	private static Charset charset(String name)
	{
		// An unknown or illegal name throws from Charset.forName; it does not fall back to UTF-8.
		return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
	}

	private static String prefix(byte[] data, int max, Charset charset)
	{
		// Cuts by bytes, so a multibyte character split at the limit decodes to a replacement
		// character at the end, where the start checks do not look.
		return new String(data, 0, Math.min(max, data.length), charset);
	}

	// the decoded start of the data without byte order mark and leading white space
	private static String textStart(byte[] data, String charset)
	{
		if (data == null)
		{
			return "";
		}
		String start = prefix(data, 1024, charset(charset));
		// A byte order mark decodes to U+FEFF and would otherwise hide the signature.
		if (start.startsWith("\uFEFF"))
		{
			start = start.substring(1);
		}
		return start.stripLeading();
	}

	// changing strings

	public static String nullToEmpty(String s)
	{
		return s == null ? "" : s;
	}

	public static String nullIfEmpty(String s)
	{
		return isEmpty(s) ? null : s;
	}

	public static String defaultIfNull(String s, String defaultValue)
	{
		return s == null ? defaultValue : s;
	}

	/**
	 * The first value that is not empty; null if there is none.
	 */
	public static String firstNonEmpty(String... values)
	{
		// A null array throws NullPointerException; null elements are skipped.
		return Arrays.stream(values).filter(StringUtils::isNotEmpty).findFirst().orElse(null);
	}

	/**
	 * Replaces HTML character references: numeric ones and the named ones of XML and of the German
	 * letters (e.g. "Vorg&amp;auml;nger" becomes "Vorgänger"); others stay as they are.
	 */
	public static String decodeEntities(String s)
	{
		if (s == null)
		{
			return null;
		}
		// Group 1 is null for named references, "#" for decimal and "#x" or "#X" for hexadecimal
		// ones.
		Matcher m = Pattern.compile("&(#[xX]?)?([0-9a-zA-Z]+);").matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find())
		{
			String name = m.group(2);
			String decoded;
			if (m.group(1) != null)
			{
				int radix = m.group(1).length() == 2 ? 16 : 10;
				// At most seven digits keeps parseInt within int range (0xFFFFFFF is 268435455);
				// longer or non-digit values give -1 and stay unchanged.
				int cp = name.length() <= 7 && name.chars().allMatch(c -> Character.digit(c, radix) >= 0)
					? Integer.parseInt(name, radix) : -1;
				// Example: "&#65;" and "&#x41;" both give "A"; "&#x110000;" lies above the Unicode
				// range and stays.
				decoded = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : m.group();
			}
			else
			{
				// Names are case-sensitive: "&AMP;" is left as it is.
				int i = Arrays.asList(ENTITY_NAMES).indexOf(name);
				decoded = i < 0 ? m.group() : ENTITY_CHARS.substring(i, i + 1);
			}
			// Quoted because a decoded '$' or '\' ("&#36;", "&#92;") would otherwise be read as a
			// group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(decoded));
		}
		return m.appendTail(sb).toString();
	}

	public static String trimToNull(String s)
	{
		return isBlank(s) ? null : s.trim();
	}

	/**
	 * Cuts the string to at most max characters.
	 */
	public static String truncate(String s, int max)
	{
		// A negative max throws StringIndexOutOfBoundsException when s is not null.
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	/**
	 * Trims the text and brings it to Unicode composed form (NFC).
	 */
	public static String normalize(String s)
	{
		return s == null ? null : Normalizer.normalize(s.trim(), Normalizer.Form.NFC);
	}

	/**
	 * Makes a user-given text safe to put into a name pattern or page: drops control characters,
	 * the HTML special characters and '%', which would start a placeholder.
	 */
	public static String sanitize(String s)
	{
		if (s == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		// Filtering runs before the trim, so spaces next to dropped characters go too: " <a> "
		// becomes "a".
		s.chars().filter(c -> !Character.isISOControl(c) && "<>\"'&%".indexOf(c) < 0).forEach(c -> sb.append((char) c));
		return sb.toString().trim();
	}

	/**
	 * Removes a leading first and a trailing last character, e.g. strip("&lt;id&gt;", '&lt;', '&gt;').
	 */
	public static String strip(String s, char first, char last)
	{
		if (s == null)
		{
			return null;
		}
		int begin = !s.isEmpty() && s.charAt(0) == first ? 1 : 0;
		// end is never below begin: strip("x", 'x', 'x') removes the one character once and gives
		// "".
		int end = s.length() > begin && s.charAt(s.length() - 1) == last ? s.length() - 1 : s.length();
		return s.substring(begin, end);
	}

	/**
	 * Removes every repetition of the suffix from the end of the string.
	 */
	public static String removeTrailing(String s, String suffix)
	{
		// An empty suffix would match forever in the loop below, so s is returned unchanged.
		if (s == null || isEmpty(suffix))
		{
			return s;
		}
		while (s.endsWith(suffix))
		{
			s = s.substring(0, s.length() - suffix.length());
		}
		return s;
	}

	/**
	 * Turns Base64 text into its URL-safe form ('-' and '_' for '+' and '/', no padding).
	 */
	public static String makeUrlSafe(String base64)
	{
		// All trailing '=' go, e.g. "ab+/==" becomes "ab-_".
		return base64 == null ? null : removeTrailing(base64.replace('+', '-').replace('/', '_'), "=");
	}

	public static String urlEncode(String s)
	{
		// Form encoding: a space becomes '+', not "%20".
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Joins two path parts with exactly one '/' between them.
	 */
	public static String joinPath(String base, String part)
	{
		// Only trailing slashes of base and leading slashes of part go: joinPath("a//", "/b") is
		// "a/b", joinPath(null, null) is "/".
		return removeTrailing(nullToEmpty(base), "/") + "/" + nullToEmpty(part).replaceFirst("^/+", "");
	}

	/**
	 * Joins the parts that are not empty; e.g. join(", ", {"a", null, "b"}) is "a, b".
	 */
	public static String join(String separator, String... parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : parts)
		{
			if (isNotEmpty(part))
			{
				sb.append(sb.length() > 0 ? separator : "").append(part);
			}
		}
		return sb.toString();
	}

	public static String[] split(String s, char separator)
	{
		return split(s, new char[] { separator });
	}

	/**
	 * Splits at each of the separators and keeps empty parts; e.g. "a;;b" gives {"a", "", "b"}.
	 *
	 * @return null for null
	 */
	public static String[] split(String s, char[] separators)
	{
		if (s == null)
		{
			return null;
		}
		StringBuilder regex = new StringBuilder("[");
		for (char c : separators)
		{
			// Each separator is quoted inside one character class; an empty separators array gives
			// "[]", which throws PatternSyntaxException. Limit -1 keeps trailing empty parts.
			regex.append(Pattern.quote(String.valueOf(c)));
		}
		return s.split(regex.append(']').toString(), -1);
	}

	/**
	 * Reads "a=1;b=2" into an ordered map; an entry without a value separator gets "".
	 */
	public static Map<String, String> toMap(String s, char entrySeparator, char valueSeparator)
	{
		Map<String, String> map = new LinkedHashMap<>();
		for (String entry : split(nullToEmpty(s), entrySeparator))
		{
			if (!entry.isEmpty())
			{
				int i = entry.indexOf(valueSeparator);
				// Splits at the first value separator only: "a=b=c" maps a to "b=c". A repeated
				// key keeps its first position but takes the last value.
				map.put(i < 0 ? entry : entry.substring(0, i), i < 0 ? "" : entry.substring(i + 1));
			}
		}
		return map;
	}

	/**
	 * Shows only some characters of a secret: the first (atStart) or last visible ones (at most
	 * half of it), next to maskLength mask characters, so that its length is not shown either.
	 * E.g. mask("sk_test_4eC39HqL", 3, false, '*', 6) is "******HqL".
	 */
	public static String mask(String s, int visible, boolean atStart, char maskChar, int maskLength)
	{
		if (s == null)
		{
			return null;
		}
		String mask = String.valueOf(maskChar).repeat(maskLength);
		// Example: mask("abcdefgh", 3, false, '*', 6) is "******fgh"; a four-character string
		// shows only two. A negative maskLength throws IllegalArgumentException.
		int n = Math.min(visible, s.length() / 2);
		return atStart ? s.substring(0, n) + mask : mask + s.substring(s.length() - n);
	}

	public static String[] wrapEach(String[] values, char c)
	{
		return Arrays.stream(values).map(v -> c + v + c).toArray(String[]::new);
	}

	/**
	 * Appends the suffix unless the text ends with one of the characters.
	 */
	public static String appendUnlessEndsWithAny(String text, String suffix, char[] endings)
	{
		if (text == null)
		{
			return null;
		}
		for (char c : endings)
		{
			// An empty text never matches an ending, so it always gets the suffix.
			if (!text.isEmpty() && text.charAt(text.length() - 1) == c)
			{
				return text;
			}
		}
		return text + suffix;
	}

	public static String lineBreaksToHtml(String text)
	{
		// CRLF is folded first so that it becomes one "<br>", not two.
		return text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "<br>");
	}

	/**
	 * Shortens each run of empty lines to at most max lines.
	 */
	public static String limitEmptyLines(String text, int max)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int empty = 0;
		for (String line : text.split("\r\n|\r|\n", -1))
		{
			// White-space-only lines count as empty; every kept line is rejoined with "\n",
			// whatever its original line break.
			empty = line.isBlank() ? empty + 1 : 0;
			if (empty <= max)
			{
				sb.append(sb.length() > 0 ? "\n" : "").append(line);
			}
		}
		return sb.toString();
	}

	/**
	 * Matches a file name against a pattern with the wildcards '*' and '?'; a null pattern matches all.
	 */
	public static boolean matchesPattern(String name, String pattern)
	{
		if (pattern == null)
		{
			return true;
		}
		StringBuilder regex = new StringBuilder();
		// The lookarounds split before and after each wildcard and keep it as its own part:
		// "*.pdf" gives "*" and ".pdf", hence ".*" plus the quoted ".pdf". Matching covers the
		// whole name and is case-sensitive; a null name is false.
		for (String part : pattern.split("((?<=[*?])|(?=[*?]))"))
		{
			regex.append("*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part));
		}
		return name != null && name.matches(regex.toString());
	}

	private static String escapeHtml(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// templates

	/**
	 * Replaces every occurrence of each key with its value (null values with ""), as they are.
	 */
	public static void replaceAll(StringBuilder sb, Map<?, ?> replacements)
	{
		replacePlaceholders(sb, replacements, false);
	}

	/**
	 * Replaces every occurrence of each key ("%name%") with its value; text put in is not searched
	 * again.
	 *
	 * @param escapeHtml whether the values are escaped for HTML (false where they are HTML or JSON)
	 */
	public static void replacePlaceholders(StringBuilder sb, Map<?, ?> placeholders, boolean escapeHtml)
	{
		if (sb == null || placeholders == null)
		{
			return;
		}
		for (Map.Entry<?, ?> e : placeholders.entrySet())
		{
			String key = String.valueOf(e.getKey());
			String value = e.getValue() == null ? "" : String.valueOf(e.getValue());
			if (escapeHtml)
			{
				value = escapeHtml(value);
			}
			// The search resumes after the inserted value, so a value holding its own key is not
			// replaced again and the loop ends. An empty key is skipped because indexOf("") always
			// matches. Entries run in map order, so later keys are still searched in values put in
			// by earlier ones.
			for (int i = key.isEmpty() ? -1 : sb.indexOf(key); i >= 0; i = sb.indexOf(key, i + value.length()))
			{
				sb.replace(i, i + key.length(), value);
			}
		}
	}

	public static void replacePlaceholders(StringBuilder sb, Map<?, ?> placeholders)
	{
		replacePlaceholders(sb, placeholders, false);
	}

	public static void fillTemplate(StringBuilder sb, Map<?, ?> placeholders, boolean escapeHtml)
	{
		replacePlaceholders(sb, placeholders, escapeHtml);
	}

	public static void fillTemplate(StringBuilder sb, Map<?, ?> placeholders)
	{
		replacePlaceholders(sb, placeholders, false);
	}

	public static void replaceVariables(StringBuilder sb, Map<?, ?> variables, boolean escapeHtml)
	{
		replacePlaceholders(sb, variables, escapeHtml);
	}

	public static void insertValues(StringBuilder sb, Map<?, ?> values, boolean escapeHtml)
	{
		replacePlaceholders(sb, values, escapeHtml);
	}

	public static void appendMap(StringBuilder sb, Map<?, ?> values)
	{
		replacePlaceholders(sb, values, false);
	}

	/**
	 * Removes the placeholders from the text.
	 */
	public static void removePlaceholders(StringBuilder sb, Collection<String> placeholders)
	{
		Map<String, String> empty = new LinkedHashMap<>();
		placeholders.forEach(p -> empty.put(p, ""));
		replacePlaceholders(sb, empty, false);
	}

	/**
	 * Removes the sections of the marker, markers included; a marker without a second one is
	 * removed alone.
	 */
	public static void removeMarker(StringBuilder sb, String marker)
	{
		removeSections(sb, Collections.singleton(marker));
	}

	/**
	 * Removes the sections of each name; a name without '%' stands for the marker "%name%".
	 */
	public static void removeSections(StringBuilder sb, Collection<String> names)
	{
		for (String name : names)
		{
			// A name starting with '%' is used as it stands, even without a closing '%'.
			String marker = name.startsWith("%") ? name : "%" + name + "%";
			// Searching again from i works because the text after the deleted section now starts
			// there.
			for (int i = sb.indexOf(marker); i >= 0; i = sb.indexOf(marker, i))
			{
				// Markers pair up in order: the first and second occurrences enclose one section,
				// the third and fourth the next.
				int end = sb.indexOf(marker, i + marker.length());
				sb.delete(i, end < 0 ? i + marker.length() : end + marker.length());
			}
		}
	}

	/**
	 * Appends the JSON as a data element of the page (script type "application/json", id "json").
	 */
	public static void appendJson(StringBuilder sb, String json)
	{
		// Escaping "</" keeps the JSON from closing the script element early; "\/" reads as "/" in
		// JSON strings.
		sb.append("<script type=\"application/json\" id=\"json\">").append(nullToEmpty(json).replace("</", "<\\/"))
			.append("</script>");
	}

	/**
	 * Puts the JSON in the place of the placeholder "%json%".
	 */
	public static void replaceJson(StringBuilder sb, String json, boolean escapeHtml)
	{
		// A null json is allowed here and fills the placeholder with "".
		replacePlaceholders(sb, Collections.singletonMap(JSON_PLACEHOLDER, json), escapeHtml);
	}

	/**
	 * Appends the query built for the page (the ids its script asks the REST resources about, URL-encoded),
	 * if there is one, as a data element of the page (script type
	 * "application/x-www-form-urlencoded", id "query").
	 */
	public static void appendQuery(StringBuilder sb, String query)
	{
		if (isNotEmpty(query))
		{
			// The query goes in unchanged, so it must already be URL-encoded.
			sb.append("<script type=\"application/x-www-form-urlencoded\" id=\"query\">").append(query).append("</script>");
		}
	}

	/**
	 * Whether the text ends with one of the suffixes (ignoring case); false for null.
	 */
	public static boolean endsWithAny(String text, String[] suffixes)
	{
		if (text != null)
		{
			for (String suffix : suffixes)
			{
				if (text.toLowerCase(java.util.Locale.ROOT).endsWith(suffix.toLowerCase(java.util.Locale.ROOT)))
				{
					return true;
				}
			}
		}
		return false;
	}
}
