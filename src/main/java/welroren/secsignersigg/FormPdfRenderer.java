package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormSection;

/**
 * <p>The forms of workflow PDF documents: a form made from a PDF's form fields (named as the
 * request's "formname", else as the document), stored; and the section of a form instance to
 * render as a PDF ({@link FormInstanceQuery#toPdf}).
 */
public class FormPdfRenderer
{
	/** The connection of the request the forms are read and stored on. */
	private final Connection connection = ServiceLocator.getInstance().findRegistered(Connection.class);

	/**
	 * A new form of the PDF's form fields, or null if it has none.
	 *
	 * @param scripts the request's values ("formname")
	 */
	public Form createForm(PdfDocument pdf, Map<String, Object> scripts)
	{
		if (!pdf.hasFormFields())
		{
			return null;
		}
		Form form = new Form();
		String name = scripts == null ? null : ParamUtils.getString(scripts, "formname");
		// For example, with no formname and the file "a.pdf" the name is "a.pdf"; with neither, it
		// is "form".
		form.setName(name != null ? name : pdf.getFileName() != null ? pdf.getFileName() : "form");
		return form;
	}

	/**
	 * Stores the form.
	 */
	public Form saveForm(Form form) throws SQLException, ConfigException, QueryException, CrudException
	{
		// This runs on the connection looked up when the renderer was built, so the renderer must
		// be built within the request that owns that connection.
		DaoFactory.getDao(FormService.class).insert(form, connection);
		return form;
	}

	/**
	 * The section of the form instance (named as its form) to render in the language.
	 */
	public FormSection render(FormInstance instance, String language) throws SQLException, CrudException
	{
		// If the ID is null or the lookup yields null, the name is built from the ID, for example
		// "form 7" or "form null".
		Form form = instance.getFormId() == null ? null : DaoFactory.getDao(FormService.class).findById(instance.getFormId(), connection);
		FormSection section = new FormSection();
		section.setId(instance.getId());
		section.setName(form == null ? "form " + instance.getFormId() : form.getName());
		// The description field carries the language as given, not a text.
		section.setDescription(language);
		return section;
	}
}
