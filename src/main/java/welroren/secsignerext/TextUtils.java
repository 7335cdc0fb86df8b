package welroren.secsignerext;

/**
 * Readings of texts: flags and numbers.
 */
public final class TextUtils {

	private TextUtils() {
	}

	/**
	 * Whether the value is true: Boolean true, or the text "true" (any case).
	 */
	public static boolean isTrue(Object value) {
		// Any other type, e.g. Integer 1, is false. " TRUE " counts as true after trimming.
		return Boolean.TRUE.equals(value) || value instanceof String && Boolean.parseBoolean(((String) value).trim());
	}

	/**
	 * The text as a number; the default for null, blank or a text that is no number.
	 */
	public static int parseIntOrDefault(String text, int defaultValue) {
		if (text == null || text.isBlank()) {
			return defaultValue;
		}
		try {
			// " 42 " gives 42, while "4.2" or a value beyond the int range gives the default.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
