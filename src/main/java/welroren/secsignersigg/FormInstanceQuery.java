/*
 * Reads and inserts FormInstance rows through the generic BaseDao. findForPortfolio narrows
 * instances to one portfolio step by putting a FormWorkflPfStep pattern, with its own select
 * pattern, into an IN condition on formInstanceId. toPdf is static and needs no database: it
 * writes a section's name onto one page in memory. createForForm inserts an instance that carries
 * only its form id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * Data access for form instances.
 */
public class FormInstanceQuery extends BaseDao<FormInstance>
{
	public FormInstanceQuery(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected FormInstance newEntity()
	{
		return new FormInstance();
	}

	/**
	 * The form instances linked to the workflow portfolio step.
	 */
	public List<FormInstance> findForPortfolio(Long pfStepId, Connection connection) throws SQLException, QueryException
	{
		// This pattern holds only the step id, so it matches the link rows of that step; it
		// becomes the value of the IN condition below.
		FormWorkflPfStep link = new FormWorkflPfStep();
		link.setPfStepId(pfStepId);
		// Only formInstanceId is set on the select pattern, which is then attached to the link.
		FormWorkflPfStep selected = new FormWorkflPfStep();
		selected.setFormInstanceId(1L);
		link.setSelectPattern(selected);
		FormInstance pattern = new FormInstance();
		pattern.addCondition("formInstanceId", BaseConfig.IN, link);
		return find(pattern, connection);
	}

	/**
	 * The form section as a one-page PDF document with its name.
	 */
	public static java.io.ByteArrayOutputStream toPdf(welroren.forms.bo.FormSection section) throws java.io.IOException, java.text.ParseException,
		PdfException
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (org.apache.pdfbox.pdmodel.PDDocument document = new org.apache.pdfbox.pdmodel.PDDocument())
		{
			org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage();
			document.addPage(page);
			try (org.apache.pdfbox.pdmodel.PDPageContentStream text = new org.apache.pdfbox.pdmodel.PDPageContentStream(document, page))
			{
				text.beginText();
				text.setFont(new org.apache.pdfbox.pdmodel.font.PDType1Font(org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName.HELVETICA), 14);
				// PDF units are points (72 per inch), so the text starts one inch from the left
				// edge and one inch below the top of the media box.
				text.newLineAtOffset(72, page.getMediaBox().getHeight() - 72);
				// A section without a name yields a page with an empty line instead of handing
				// null to showText.
				text.showText(section.getName() == null ? "" : section.getName());
				text.endText();
			}
			// Saving comes after the content stream's try block has closed it, so the drawn text
			// is part of the saved page.
			document.save(out);
		}
		return out;
	}

	/**
	 * Inserts and returns a new instance of the form.
	 */
	public FormInstance createForForm(Long formId, Connection connection) throws SQLException, ConfigException, QueryException
	{
		FormInstance instance = new FormInstance();
		instance.setFormId(formId);
		// The same object passed to insert is returned to the caller.
		insert(instance, connection);
		return instance;
	}
}
