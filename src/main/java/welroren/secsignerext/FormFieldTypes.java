package welroren.secsignerext;

import java.util.Locale;

/**
 * The data types of form fields put into PDF documents.
 */
public final class FormFieldTypes {

	public static final Integer TYPE_TEXT = 1;
	public static final Integer TYPE_TEXT_MULTILINE = 2;
	public static final Integer TYPE_CHECKBOX = 3;

	private FormFieldTypes() {
	}

	/**
	 * The type of a data type name ("text", "multiline", "checkbox", any case); null for another.
	 */
	public static Integer typeOf(String dataType) {
		if (dataType == null) {
			return null;
		}
		// Locale.ROOT keeps the match independent of the default locale; in Turkish, "MULTILINE"
		// would otherwise lower-case to a dotless i.
		switch (dataType.toLowerCase(Locale.ROOT)) {
			case "text":
				return TYPE_TEXT;
			case "multiline":
				return TYPE_TEXT_MULTILINE;
			case "checkbox":
				return TYPE_CHECKBOX;
			// An unknown name gives null rather than throwing, so callers must check for it.
			default:
				return null;
		}
	}
}
