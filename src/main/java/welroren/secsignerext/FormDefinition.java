package welroren.secsignerext;

import java.util.List;

/**
 * The fields of a form to put into a PDF document, in their order.
 */
public class FormDefinition {

	private final List<FormFieldDef> fields;

	public FormDefinition(List<FormFieldDef> fields) {
		// Copies into an unmodifiable list, so later changes to the caller's list do not show
		// here; a null list or a null field throws.
		this.fields = List.copyOf(fields);
	}

	public List<FormFieldDef> getFields() {
		return fields;
	}
}
