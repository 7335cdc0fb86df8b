/*
 * Exercises, against the test database, how StepIdResolver reuses or stores workflow actions and
 * their options, how WorkflowAccessChecker reads a step's access again after its state is cleared,
 * and how DocumentTemplateFiller writes form data and portfolio metadata into PDF form fields.
 * Each test inserts its own rows through the inherited connection and context; the form test
 * builds its PDF in memory with pdfWithFields and reads the stored bytes back to check the filled
 * values.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The workflow actions of steps and the form fields of workflow documents, as the workflow
 * handlers store and fill them.
 */
class WorkflowHandlersTest extends DatabaseTest
{
	@Test
	void anEqualActionIsReusedAndAChangedOneStored() throws Exception
	{
		StepIdResolver resolver = new StepIdResolver(context, null);
		// Asking twice with the same three arguments must return the stored id, while changing
		// only the first (1 to 3) must yield another action.
		Long sign = resolver.resolveActionId(1L, 4L, 5L, true, connection);
		assertEquals(sign, resolver.resolveActionId(1L, 4L, 5L, true, connection));
		assertNotEquals(sign, resolver.resolveActionId(3L, 4L, 5L, true, connection));

		// the view-and-check step inserted before a signing step keeps its access and approval
		Long check = resolver.resolveStepId(sign, null, 1L, null, connection);
		// The check step derived from the signing action (1, 4, 5) must carry type 1, access 1 and
		// approval 5 in its first option.
		List<WflActionOption> options = resolver.getActionOptions(check, connection);
		assertEquals(List.of(1L, 1L, 5L), List.of(options.get(0).getWflActionTypeId(), options.get(0).getAccessTypeId(),
			options.get(0).getSigApprovalId()));

		// alternatives: every combination, the first of each list the default
		Long alternatives = resolver.resolveActionId(List.of(1L, 3L), List.of(4L), List.of(5L, 2L), connection);
		// Two values, one value and two values give 2 × 1 × 2 = 4 options.
		assertEquals(4, resolver.getActionOptions(alternatives, connection).size());
		assertEquals(Long.valueOf(1L), resolver.getAccessMethod(alternatives, connection));
		// The same lists resolve to the already stored alternatives id instead of a new one.
		assertEquals(alternatives, resolver.resolveActionId(List.of(1L, 3L), List.of(4L), List.of(5L, 2L), connection));
	}

	@Test
	void aClearedStepAccessIsCheckedAgain() throws Exception
	{
		rows("INSERT INTO WorkflowStep (WorkflowStepId, requirementId) VALUES (900, 900)",
			"INSERT INTO WflActionOption (workflowActionId, wflActionTypeId, sigApprovalId, accessTypeId, dfltAlternative) VALUES (900, 1, 1, 1, TRUE)");
		// Registers a session for user 7 of org 1, which the checker obtained below relies on.
		ServiceLocator.getInstance().register(ApplicationSession.class, new ApplicationSession("s7", 1L, 7L));
		WorkflowAccessChecker checker = service(WorkflowAccessChecker.class);
		WorkflPortfolio portfolio = new WorkflPortfolio();
		portfolio.setId(1L);
		WorkflPfStep step = new WorkflPfStep();
		step.setId(5L);
		step.setWorkflowStepId(900L);
		// With access type 1 the step needs no OTP.
		assertFalse(checker.isOtpStepAccessRequired(portfolio, step));

		// the step now requires an OTP (2)
		rows("UPDATE WflActionOption SET accessTypeId = 2 WHERE workflowActionId = 900");
		// Clearing first makes the checker read the changed option again, so the OTP requirement
		// becomes visible.
		checker.clearAccessState(portfolio, step);
		checker.setStepAccessOtpSent("123456", 1L, 5L);
		assertTrue(checker.isOtpStepAccessRequired(portfolio, step));
	}

	@Test
	void actionsStoredInConcurrentTransactionsGetTheirOwnIds() throws Exception
	{
		StepIdResolver resolver = new StepIdResolver(context, null);
		// A second connection gives a second, independent transaction.
		try (Connection other = context.openConnection())
		{
			Long sign = resolver.resolveActionId(1L, 4L, 5L, true, connection);
			Long view = resolver.resolveActionId(3L, 1L, 2L, true, other);
			connection.commit();
			other.commit();
			assertNotEquals(sign, view);
			// Exactly one option means the other transaction's option did not join this action.
			assertEquals(1, resolver.getActionOptions(sign, connection).size());
		}
	}

	@Test
	void formFieldsAreFilledFromFormDataAndMetadata() throws Exception
	{
		WorkflPortfolio portfolio = PortfolioNameBo.newPortfolio("Contract", 1L, 1L);
		new PortfolioNameBo(context, null).insert(portfolio, connection);
		WorkflDocument document = new WorkflDocument();
		document.setPortfolioId(portfolio.getId());
		document.setName("contract.pdf");
		document.setContent(pdfWithFields("name", "contractNumber"));
		WorkflDocumentDao2 documents = new WorkflDocumentDao2(context, null);
		documents.insert(document, connection);
		// The metadata value is the only source for contractNumber, since the form data below
		// fills just the name field.
		new MetaDataBo(context, null).putMetaData(portfolio.getId(), "contractNumber", "K-17", 1L, connection);

		DocumentTemplateFiller filler = service(DocumentTemplateFiller.class);
		filler.fillPortfolioForms(portfolio, false, false, false, false, filler.createFieldSet(Map.of("contract.pdf", Map.of("name", "Smith"))),
			null, null);
		filler.fillFormFields(portfolio);

		// Loads the content stored through the DAO, so the assertions see what was saved rather
		// than the in-memory document.
		PDAcroForm form = Loader.loadPDF(documents.findById(document.getId(), connection).getContent()).getDocumentCatalog().getAcroForm();
		assertEquals("Smith", form.getField("name").getValueAsString());
		assertEquals("K-17", form.getField("contractNumber").getValueAsString());
	}

	/**
	 * Builds a one-page PDF with a text field per name, each with a single widget on that page.
	 */
	private static byte[] pdfWithFields(String... names) throws Exception
	{
		try (PDDocument pdf = new PDDocument())
		{
			PDPage page = new PDPage();
			pdf.addPage(page);
			PDAcroForm form = new PDAcroForm(pdf);
			pdf.getDocumentCatalog().setAcroForm(form);
			form.setDefaultAppearance("/Helv 10 Tf 0 g");
			form.getDefaultResources();
			for (String name : names)
			{
				PDTextField field = new PDTextField(form);
				field.setPartialName(name);
				PDAnnotationWidget widget = field.getWidgets().get(0);
				// The y position uses the field count before the add: the first field sits at 700,
				// the second at 670, each 200 wide and 20 high.
				widget.setRectangle(new org.apache.pdfbox.pdmodel.common.PDRectangle(50, 700 - 30 * form.getFields().size(), 200, 20));
				widget.setPage(page);
				page.getAnnotations().add(widget);
				form.getFields().add(field);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pdf.save(out);
			return out.toByteArray();
		}
	}
}
