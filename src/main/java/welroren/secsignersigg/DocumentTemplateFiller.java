package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowStep;

/**
 * <p>Fills the form fields of a workflow's PDF documents: the values a request's form data
 * ("filledForms") gives by field name, and the portfolio's metadata (a field named as a metadata
 * entry gets its value). Only fields whose value changes are written; a document without such a
 * field is left as it is. Documents that are no PDF, and signature fields, are not touched.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class DocumentTemplateFiller
{
	/** The request's form data in a request or step map. */
	private static final String FORM_DATA = "filledForms";

	@Inject
	private RequestContext requestContext;
	@Inject
	private Connection connection;

	/**
	 * The field values of the form data.
	 */
	public FormFieldSet createFieldSet(Map<String, Object> formData)
	{
		FormFieldSet fields = new FormFieldSet();
		fields.addAll(formData);
		return fields;
	}

	/**
	 * Fills a portfolio step's documents at the start of a portfolio from a template: the form data
	 * of the document parameters, of the step's parameters and of the request.
	 */
	public void fillTemplate(WorkflPfStep step, WorkflPortfolio portfolio, Map<String, Object> stepParameters, Map<String, Long> documentIds,
			Map<Long, Long> stepIds, List<Map<String, Object>> signerRights, Map<String, Object> documentParameters, boolean deep, boolean regenerate,
			boolean readOnly, Locale locale, Map<String, Object> sessionData, Map<String, Object> requestData)
			throws SQLException, ConfigException, PortalException, CrudException
	{
		// Values are gathered in this order: document parameters, then the step's form data, then
		// the request's form data.
		FormFieldSet fields = createFieldSet(documentParameters);
		fields.addAll(formData(stepParameters));
		fields.addAll(formData(requestData));
		fillPortfolioForms(portfolio, false, readOnly, false, false, fields, locale, sessionData);
	}

	/**
	 * Fills the documents of a portfolio step with the step's form data and the given form data; a
	 * template's step has no documents of its own (its documents are filled when a portfolio is
	 * made of it).
	 */
	public void fillStepForms(WorkflowStep step, Map<String, Object> stepParameters, Map<String, Object> documentParameters,
			List<Map<String, Object>> signers, Map<String, Object> formData, boolean secureExchange, boolean isTemplate, boolean removeMdpOrCertLevel,
			boolean readOnly, Locale locale, Map<String, Object> fillerParameters, Object templateContext)
			throws SQLException, ConfigException, PortalException, CrudException
	{
		// This returns before the cast below. Any step that is no template step must be a
		// WorkflPfStep, or the cast throws ClassCastException.
		if (step.isTemplateStep())
		{
			return;
		}
		FormFieldSet fields = createFieldSet(formData);
		fields.addAll(formData(stepParameters));
		fillDocuments(((WorkflPfStep) step).getPortfolioId(), fields, readOnly);
	}

	/**
	 * Fills the portfolio's documents with the field values; with readOnly the filled fields are
	 * locked. Nothing for no portfolio.
	 */
	public void fillPortfolioForms(WorkflPortfolio portfolio, boolean isTemplate, boolean readOnly, boolean removeMdpOrCertLevel,
			boolean updateRestrictions, FormFieldSet fields, Locale locale, Object sessionData) throws SQLException, ConfigException, PortalException
	{
		// A null portfolio fills nothing.
		if (portfolio != null)
		{
			try
			{
				fillDocuments(portfolio.getId(), fields, readOnly);
			}
			catch (CrudException e)
			{
				// The CrudException is passed on as a PortalException with the same message and
				// the original as its cause.
				throw new PortalException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Fills the documents of a new portfolio step with the step's form data.
	 */
	public void updateForms(WorkflPfStep step, WorkflPortfolio portfolio, Map<String, Object> stepParameters, Map<String, Long> documentIds,
			List<Map<String, Object>> formDefinitions, Map<String, Object> dataExtractions, boolean fromSignatureField, boolean checkSigning,
			boolean endorsement, String language, Locale locale, String clientInfo) throws SQLException, ConfigException, PortalException, CrudException
	{
		// The portfolio must not be null. Only the step parameters' form data is used, and no
		// field is locked.
		fillDocuments(portfolio.getId(), createFieldSet(formData(stepParameters)), false);
	}

	/**
	 * Fills the document made of a template document with the request's form data, before it is
	 * stored.
	 */
	public void fill(WorkflDocTmplt template, WorkflDocument document, Map<?, ?> templateSteps, Map<String, Object> requestData, String language)
			throws SQLException, ConfigException, PortalException, CrudException
	{
		FormFieldSet fields = createFieldSet(formData(requestData));
		// Only content the row holds is filled. A document whose content is in a file, or a
		// request without form values, is left as it is.
		if (!fields.isEmpty() && document.getContent() != null)
		{
			byte[] filled = fillPdf(document.getContent(), fields, false);
			if (filled != null)
			{
				document.setContent(filled);
				// The size is set together with the content so the two stay in step.
				document.setContentSize((long) filled.length);
			}
		}
	}

	/**
	 * Fills the portfolio's documents with its metadata (fields named as a metadata entry).
	 *
	 * @throws java.io.IOException if a document cannot be read or written as PDF
	 * @throws QueryException if a document's row cannot be updated
	 */
	public void fillFormFields(WorkflPortfolio portfolio) throws SQLException, ConfigException, CrudException, PdfException, java.text.ParseException,
		java.io.IOException, QueryException
	{
		FormFieldSet fields = new FormFieldSet();
		for (WorkflPfMetaData metaData : new MetaDataBo(requestContext, null).getMetaDataList(portfolio.getId(), null, connection))
		{
			// Map.of rejects null values, so a metadata entry without a value clears its field to
			// "" instead of failing.
			fields.addAll(Map.of(metaData.getName(), metaData.getMetaDataValue() == null ? "" : metaData.getMetaDataValue()));
		}
		try
		{
			fillDocuments(portfolio.getId(), fields, false);
		}
		catch (CrudException e)
		{
			// a document that cannot be read or written as PDF, or whose row cannot be updated
			if (e.getCause() instanceof java.io.IOException)
			{
				// The cause is rethrown so callers get the declared exception types; any other
				// CrudException is passed on as it is.
				throw (java.io.IOException) e.getCause();
			}
			if (e.getCause() instanceof QueryException)
			{
				throw (QueryException) e.getCause();
			}
			throw e;
		}
	}

	/**
	 * The text blocks the document puts on its pages before it is signed: those its annotation
	 * data lists as "textblocks" (page, left, top, width, height, text, fontsize); none if it has
	 * none.
	 */
	public AnnotationBlock[] getAnnotationBlocks(WorkflDocument document)
	{
		List<AnnotationBlock> blocks = new ArrayList<>();
		// Only annotation data that starts as a JSON object is parsed; any other text gives no
		// blocks.
		if (document.getAnnotationData() != null && document.getAnnotationData().trim().startsWith("{"))
		{
			Object list = AbstractRestHandler.fromJson(document.getAnnotationData()).get("textblocks");
			// If "textblocks" is missing or is no list, there are no blocks.
			if (list instanceof List)
			{
				for (Object item : (List<?>) list)
				{
					// Each item must be a map, or this cast throws ClassCastException.
					Map<?, ?> block = (Map<?, ?>) item;
					// A missing number counts as 0; the page is truncated to an int, so 2.7
					// becomes 2.
					blocks.add(new AnnotationBlock(number(block, "page").intValue(), number(block, "left").floatValue(), number(block, "top").floatValue(),
							number(block, "width").floatValue(), number(block, "height").floatValue(), String.valueOf(block.get("text")),
							number(block, "fontsize").floatValue()));
				}
			}
		}
		return blocks.toArray(new AnnotationBlock[0]);
	}

	private static Number number(Map<?, ?> map, String key)
	{
		Object value = map.get(key);
		// A Number is used as it is, a missing value is 0, and text is parsed: "12.5" gives 12.5.
		// Text that is no number throws NumberFormatException.
		return value instanceof Number ? (Number) value : Double.valueOf(value == null ? "0" : value.toString());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> formData(Map<String, Object> parameters)
	{
		// Null parameters, or no map under "filledForms", yield null.
		Object data = parameters == null ? null : parameters.get(FORM_DATA);
		return data instanceof Map ? (Map<String, Object>) data : null;
	}

	/**
	 * Writes the values into the PDF documents of the portfolio whose fields change.
	 */
	private void fillDocuments(Long portfolioId, FormFieldSet fields, boolean readOnly) throws SQLException, ConfigException, CrudException
	{
		// With no portfolio or no values, no document is read at all.
		if (portfolioId == null || fields.isEmpty())
		{
			return;
		}
		WorkflDocumentDao2 dao = new WorkflDocumentDao2(requestContext, null);
		try
		{
			for (WorkflDocument document : dao.findByPortfolio(portfolioId, false, connection))
			{
				// The whole content is read, from the row or from its file.
				byte[] content = WorkflDocumentDao2.readBytes(document, Integer.MAX_VALUE);
				byte[] filled = content == null ? null : fillPdf(content, fields, readOnly);
				if (filled != null)
				{
					// Only documents whose fields changed are written back.
					dao.updateContent(document.getId(), filled, connection);
				}
			}
		}
		catch (QueryException e)
		{
			// The QueryException is kept as the cause so that fillFormFields can unwrap it.
			throw new CrudException("Cannot fill the forms of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The PDF with the values in its fields, or null if it is no PDF or none of its fields changes.
	 */
	private static byte[] fillPdf(byte[] content, FormFieldSet fields, boolean readOnly) throws CrudException
	{
		// Content that is no PDF is never loaded and yields null.
		if (!StringUtils.isPdf(content))
		{
			return null;
		}
		try (PDDocument pdf = Loader.loadPDF(content))
		{
			PDAcroForm form = pdf.getDocumentCatalog().getAcroForm();
			if (form == null)
			{
				// A PDF without a form has nothing to fill.
				return null;
			}
			boolean changed = false;
			// The field tree also yields non-terminal fields; those are skipped below.
			for (PDField field : form.getFieldTree())
			{
				String value = fields.get(field.getFullyQualifiedName());
				// A field without a value is neither set nor locked. Signature fields and
				// non-terminal fields are never written.
				if (value == null || field instanceof PDSignatureField || field instanceof PDNonTerminalField)
				{
					continue;
				}
				if (field instanceof PDCheckBox)
				{
					// A box is checked for "true" in any case or for its own on-value; any other
					// value unchecks it. For example, "TRUE" checks the box, while "" unchecks it.
					boolean checked = Boolean.parseBoolean(value) || value.equals(((PDCheckBox) field).getOnValue());
					if (checked != ((PDCheckBox) field).isChecked())
					{
						if (checked)
						{
							((PDCheckBox) field).check();
						}
						else
						{
							((PDCheckBox) field).unCheck();
						}
						changed = true;
					}
				}
				else if (!value.equals(field.getValueAsString()))
				{
					// Text values are compared as strings, so setting the same value again does
					// not count as a change.
					field.setValue(value);
					changed = true;
				}
				// Locking a field counts as a change even when its value stayed the same.
				if (readOnly && !field.isReadOnly())
				{
					field.setReadOnly(true);
					changed = true;
				}
			}
			// Returning null tells callers to keep the stored content.
			if (!changed)
			{
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole document is written anew, not as an incremental update.
			pdf.save(out);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			// Load and save failures reach callers as a CrudException with the IOException as its
			// cause.
			throw new CrudException("Cannot fill the form fields: " + e.getMessage(), e);
		}
	}
}
