package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>The values of form fields to fill into the PDF documents of a workflow, by field name. A
 * request's form data may group the fields by document ({"contract.pdf": {"name": "Smith"}}); the
 * groups are merged, a later value of a field replacing an earlier one.
 */
public class FormFieldSet
{
	/**
	 * Keeps first-insertion order; a field given again later takes the new value but keeps its
	 * first position.
	 */
	private final Map<String, String> values = new LinkedHashMap<>();

	/**
	 * Adds the fields of the form data: its entries, those of nested maps by their own names.
	 */
	public void addAll(Map<?, ?> formData)
	{
		if (formData == null)
		{
			return;
		}
		for (Map.Entry<?, ?> entry : formData.entrySet())
		{
			if (entry.getValue() instanceof Map)
			{
				// The group's own key, such as a document name, is dropped, and its fields merge
				// in at any depth.
				addAll((Map<?, ?>) entry.getValue());
			}
			else if (entry.getKey() != null && entry.getValue() != null)
			{
				values.put(entry.getKey().toString(), entry.getValue().toString());
			}
		}
	}

	/** The value of the field, or null if the set has none. */
	public String get(String fieldName)
	{
		return values.get(fieldName);
	}

	public boolean isEmpty()
	{
		return values.isEmpty();
	}
}
