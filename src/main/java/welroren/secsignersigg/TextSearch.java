package welroren.secsignersigg;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * Builds the patterns of a text search over several fields of an entity.
 */
final class TextSearch
{
	private TextSearch()
	{
	}

	/**
	 * A pattern matching the rows in which one of the fields contains the text, or starts with it,
	 * ignoring case.
	 *
	 * @throws QueryException if a field is not an attribute of the entity
	 */
	static <T extends BaseConfig> T anyField(Supplier<T> entity, String text, boolean startsWith, String[] fields) throws QueryException
	{
		// Example: "Foo" gives "%foo%", or "foo%" with startsWith. The text is lowered because
		// each column is compared through LOWER.
		String like = (startsWith ? "" : "%") + text.toLowerCase(Locale.ROOT) + '%';
		T any = null;
		for (String field : fields)
		{
			T match = entity.get();
			match.addCondition(field, BaseConfig.LIKE, like);
			match.setColumnFunction(field, BaseConfig.LOWER);
			if (any == null)
			{
				any = match;
			}
			else
			{
				any.addAlternative(match);
			}
		}
		// With no fields the result is null; otherwise it is the first field's pattern, which
		// holds the other fields' patterns as alternatives.
		return any;
	}

	/**
	 * The order of the comma-separated sort fields, each ascending or descending; null for none.
	 */
	static String order(String sortFields, boolean ascending)
	{
		if (sortFields == null || sortFields.isBlank())
		{
			return null;
		}
		StringBuilder order = new StringBuilder();
		for (String field : sortFields.split(","))
		{
			// Example: " name,date " with ascending gives "name ASC, date ASC".
			order.append(order.length() == 0 ? "" : ", ").append(field.trim()).append(ascending ? " ASC" : " DESC");
		}
		return order.toString();
	}
}
