/*
 * Tests the portfolio service and related services as a server request resolves them through
 * ServiceLocator. Before each test, start writes portfolio 1 directly into the tables with two
 * steps, their signers, a closure address and a PDF. The as helper opens a new request for a user
 * by registering the context, connection and a session, then returns the service. The tests cover
 * the starter's and the signer's lists, the signer's details, finishing with history and mails,
 * stored metadata, and the public QR code view with its download.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The portfolio service (WorkflowPortfolioDao) as a request of the server resolves it: portfolio 1
 * "Contract" of org 1, started by user 7 ('starter'), waits in step 1 for user 8 ('member'); step 2
 * is the starter's; user 9 ('outsider') takes no part.
 */
class PortfolioServiceTest extends MailServerTest
{
	/**
	 * Portfolio 1 has status 2 'started' and currentStepId 1; its steps have orders 1 and 2, with
	 * member signing the first and starter the second; the closure is not mailed on rejection, and
	 * the conf mails the starter on finish.
	 */
	@BeforeEach
	void start() throws Exception
	{
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO UserId (UserIdId, orgId, userIdTypeId) VALUES (7, 1, 1), (8, 1, 1), (9, 1, 1)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId, language) VALUES ('starter', 7, 1, 'en'), ('member', 8, 1, 'en'), ('outsider', 9, 1, 'en')",
			"INSERT INTO IdProfile (userIdId, emailAddress, firstName, lastName) VALUES (7, 'starter@example.org', 'Sam', 'Starter'), (8, 'member@example.org', 'Mia', 'Member')",
			"INSERT INTO WorkflowConf (orgId, workflowId, externalLanguage, maxSignerReminders, signerReminderDays, downloadLinkLifetime, defaultPdfPageNumber, signingTimeOffset, startTime, endTime, historyRetention, lockDuration, closuresAllowed, informStarterOnFinish) VALUES (1, 1, 1, 2, 1, 7, 0, 0, 0, 0, 0, 0, TRUE, TRUE)",
			"INSERT INTO WorkflPortfolio (workflowId, orgId, name, \"TYPE\", portfolioState, status, statusMsg, currentStepId, starterUserIdId, createdBy, startDate, ordered) VALUES (3, 1, 'Contract', 0, 6, 2, 'started', 1, 7, 7, CURRENT_TIMESTAMP, TRUE)",
			"INSERT INTO WorkflPfStep (portfolioId, requirementId, stepOrder) VALUES (1, 1, 1), (1, 1, 2)",
			"INSERT INTO WflActionOption (workflowActionId, wflActionTypeId, sigApprovalId, dfltAlternative) VALUES (1, 2, 2, TRUE)",
			"INSERT INTO WflPfStepSigner (portfolioId, stepId, username, signerType, secSignIdId, mustSign) VALUES (1, 1, 'member', 1, 8, TRUE), (1, 2, 'starter', 1, 7, TRUE)",
			"INSERT INTO Workflow (WorkflowId, orgId, name, note) VALUES (3, 1, 'Contracts', 'Sign within a week')",
			"INSERT INTO WorkflPfClosure (portfolioId, emailAddress, sendWhenRejected) VALUES (1, 'archive@example.org', FALSE)");
		// The PDF bytes are bound as a parameter of the document row.
		row("INSERT INTO WorkflDocument (portfolioId, fileName, content) VALUES (1, 'contract.pdf', ?)", BuilderPage.pdf());
	}

	/** A new request of the user, as the server opens it. */
	private WorkflowPortfolioDao as(long userIdId) throws Exception
	{
		// Defaults to org 1, the org of every user in start.
		return as(userIdId, 1L);
	}

	private WorkflowPortfolioDao as(long userIdId, long orgId) throws Exception
	{
		// initThread comes first, so each as call registers a fresh request of that user rather
		// than adding to an earlier one.
		ServiceLocator.getInstance().initThread();
		ServiceLocator.getInstance().register(RequestContext.class, context);
		ServiceLocator.getInstance().register(Connection.class, connection);
		// The session is named "s" plus the user id; as(8, 2) gives session "s8" in org 2, used
		// for the cross-org check.
		ServiceLocator.getInstance().register(ApplicationSession.class, new ApplicationSession("s" + userIdId, orgId, userIdId));
		return ServiceLocator.getInstance().getPortfolioService();
	}

	@Test
	void theListsOfTheStarterAndOfTheSignerAndTheirCounts() throws Exception
	{
		// The map is keyed by portfolio id as a string, here "1".
		Map<String, Object> started = as(7).loadPortfolioMap(7L, null, null, null);
		assertEquals(Set.of("1"), started.keySet());
		Map<?, ?> contract = (Map<?, ?>) started.get("1");
		assertEquals("Contract", contract.get("portfolioname"));
		assertEquals(List.of(1L, 2L), contract.get("steps"));
		assertEquals("starter", contract.get("startedbyusername"));
		// Filtering by workflow name matches "CONTR" regardless of case, while "offer" matches
		// nothing.
		assertEquals(1, as(7).loadPortfolioMap(7L, null, null, Set.of(new PortfolioFilter<>("WorkflowName", "CONTR"))).size());
		assertTrue(as(7).loadPortfolioMap(7L, null, null, Set.of(new PortfolioFilter<>("WorkflowName", "offer"))).isEmpty());
		// Step 2 is the starter's but not yet current, so he has no step to sign.
		assertEquals(0L, as(7).getStepCount(7L), "step 2 is not in turn yet");
		assertEquals(1L, as(7).countStartedWorkflows(7L));

		// For the member, the entry names step 1 as the step he must sign.
		Map<String, Object> toSign = as(8).loadPortfolioMapFiltered(8L, true, null);
		assertEquals(1L, ((Map<?, ?>) toSign.get("1")).get("workflowstepidtosign"));
		assertEquals(1L, as(8).getStepCount(8L));
		assertEquals(1L, as(8).countPendingPortfolios(8L));

		// Reading user 7's list as user 8 needs the list permission, so it is refused with 403.
		assertEquals(403, assertThrows(PortalException.class, () -> as(8).loadPortfolioMap(7L, null, null, null)).getErrorCode(),
			"another user's list needs the list permission");
		assertTrue(as(9).loadPortfolioMapFiltered(9L, false, null).isEmpty());
		rows("INSERT INTO UserId (UserIdId, orgId, userIdTypeId) VALUES (10, 1, 1)");
		// User 10 has no SecSign ID in the org, and his count is 0 rather than an error.
		assertEquals(0L, as(10).getStepCount(10L), "a user without SecSign ID in the org");
	}

	@Test
	void theSignerSeesHisStepItsDocumentsAndTheNextStep() throws Exception
	{
		Map<String, Object> details = as(8).getPortfolioDetails(1L, 1L);
		assertEquals(List.of(1L, 2L), details.get("steps"));
		assertEquals(List.of(), details.get("processedsteps"));
		assertEquals(1L, details.get("workflowstepid"));
		Map<?, ?> document = (Map<?, ?>) ((List<?>) details.get("docs")).get(0);
		assertEquals("contract.pdf", document.get("filename"));
		assertFalse(document.containsKey("content"), "the content stays out of the details");
		// Opening the details records a read by user 8 for the portfolio.
		try (Statement s = connection.createStatement(); ResultSet r = s.executeQuery("SELECT userIdId FROM WorkflPfRead WHERE portfolioId = 1"))
		{
			assertTrue(r.next());
			assertEquals(8L, r.getLong(1));
		}

		PortfolioStepService steps = ServiceLocator.getService(PortfolioStepService.class);
		WorkflPortfolio portfolio = as(8).getPortfolio(1L);
		WorkflPfStep first = steps.loadPortfolioStep(1L, true);
		assertEquals("member", first.getSigners().get(0).getUsername());
		// The step that follows step 1 in order is step 2.
		assertEquals(2L, steps.getNextStep(portfolio, first).getId());
		assertFalse(steps.isCurrentSigner(portfolio, 9L, first));
		// A session in org 2 gets 403 even though portfolio 1 was loaded earlier.
		assertEquals(403, assertThrows(PortalException.class, () -> as(8, 2).getPortfolio(1L)).getErrorCode(), "the portfolio of another org, though cached");
	}

	@Test
	void aFinishedPortfolioIsRecordedAndItsClosureAndStarterAreMailed() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			// Finishing step 1 and moving the portfolio to step 2 puts it where the starter's
			// signature completes it.
			s.execute("UPDATE WorkflPfStep SET finished = TRUE WHERE WorkflPfStepId = 1");
			s.execute("UPDATE WorkflPortfolio SET currentStepId = 2 WHERE WorkflPortfolioId = 1");
		}
		WorkflowPortfolioDao service = as(7);
		WorkflPortfolio portfolio = service.getPortfolio(1L);
		WorkflPfStep last = ServiceLocator.getService(PortfolioStepService.class).findPortfolioStep(2L);
		// recordHistory hands work that must wait for the commit to this list; the test commits
		// first and then runs the tasks, which is when the mails go out.
		List<Callable<Void>> afterCommit = new ArrayList<>();

		// Status code 3 is stored on the portfolio and in the history, and the state becomes
		// STATE_FINISHED.
		service.recordHistory(portfolio, last, PortfolioStatus.fromCode(3), afterCommit::add);
		connection.commit();
		for (Callable<Void> task : afterCommit)
		{
			task.call();
		}

		// p holds only portfolio 1 and h is limited to it, so the first joined row reads the
		// portfolio, step 2 and its history together.
		try (Statement s = connection.createStatement(); ResultSet r = s.executeQuery(
			"SELECT p.status, p.portfolioState, p.statusMsg, s.finished, s.completedById, h.status FROM WorkflPortfolio p, WorkflPfStep s, WorkflowHistory h"
				+ " WHERE s.WorkflPfStepId = 2 AND h.portfolioId = 1"))
		{
			assertTrue(r.next());
			assertEquals(3, r.getInt(1));
			assertEquals(PortfolioTypeUtils.STATE_FINISHED, r.getInt(2));
			assertNull(r.getString(3), "the status message of the start is cleared");
			assertTrue(r.getBoolean(4));
			// Step 2 is recorded as completed by the starter, user 7.
			assertEquals(7L, r.getLong(5));
			assertEquals(3, r.getInt(6));
		}
		MimeMessage[] mails = smtp.getReceivedMessages();
		// Sorted because the two mails (closure and starter) may arrive in either order.
		assertEquals(List.of("archive@example.org", "starter@example.org"),
			List.of(mails[0].getAllRecipients()[0].toString(), mails[1].getAllRecipients()[0].toString()).stream().sorted().toList());
	}

	@Test
	void metadataStoredAsItsTypeSaysAndShownWithThePortfolio() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			// A required metadata type with dataType 2, which getMetaData later reports as
			// "number".
			s.execute("INSERT INTO WflMetaDataType (orgId, name, shortName, dataType, required) VALUES (1, 'Invoice number', 'invoice', 2, TRUE)");
		}
		// Opens a request as user 7 so that the metadata service resolves for org 1.
		as(7);
		PortfolioMetaDataApi metaData = ServiceLocator.getService(PortfolioMetaDataApi.class);
		// The two redirect entries carry no type, while the invoice entry names type 1 by id.
		metaData.storeMetaData(List.of(Map.of("key", "redirectToApplicationAtWorkflowEnd.Enabled", "value", "true"),
			Map.of("key", "redirectToApplicationAtWorkflowEnd.Url", "value", "https://app.example.org/done"),
			Map.of("key", "invoice", "value", "4711", "metadatatypeid", 1L)), 1L);
		// A non-numeric value for a number type is refused with 400, as is a blank value for a
		// required type.
		assertEquals(400, assertThrows(PortalException.class,
			() -> metaData.storeMetaData(List.of(Map.of("key", "invoice", "value", "no number", "metadatatypeshortname", "invoice")), 1L)).getErrorCode());
		assertEquals(400, assertThrows(PortalException.class,
			() -> metaData.storeMetaData(List.of(Map.of("key", "invoice", "value", " ", "metadatatypeshortname", "invoice")), 1L)).getErrorCode(),
			"the type requires a value");
		assertEquals("number", ((Map<?, ?>) metaData.getMetaData("invoice").values().iterator().next()).get("datatype"));

		WorkflowPortfolioDao service = as(7);
		// The merged data turns the redirect entries into a Boolean flag and a URL and lists all
		// three entries, with the invoice, labelled by its type name, third.
		Map<String, Object> data = service.mergePortfolioData(service.getPortfolio(1L), null);
		assertEquals(Boolean.TRUE, data.get("redirect"));
		assertEquals("https://app.example.org/done", data.get("redirecturl"));
		List<?> values = (List<?>) data.get("metadata");
		assertEquals(3, values.size());
		assertEquals("Invoice number", ((Map<?, ?>) values.get(2)).get("label"));
		assertEquals(Boolean.TRUE, ((Map<?, ?>) values.get(0)).get("isredirectdata"));
	}

	@Test
	void theQrCodePageOfTheFinishedPortfolioAndItsDownload() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			// Two settings rows: the PUBLIC view is accessible with download and the INTERNAL one
			// is not.
			s.execute("INSERT INTO PFViewSettings (orgId, reference, viewType, isAccessible, showInfo, showDetails, enableDownload, defaultNote)"
				+ " VALUES (1, 'QRCODE', 'PUBLIC', TRUE, TRUE, TRUE, TRUE, 'Scan to check'), (1, 'QRCODE', 'INTERNAL', FALSE, FALSE, FALSE, FALSE, NULL)");
			s.execute("INSERT INTO WorkflowSettings (orgId, name, \"VALUE\") VALUES (1, 'adddocumentsinzip_qr_code_public', 'true')");
			// Finishes the portfolio with transaction id tx-1 and a history row, which the view
			// requires.
			s.execute("UPDATE WorkflPfStep SET finished = TRUE");
			s.execute("UPDATE WorkflPortfolio SET status = 3, portfolioState = 2, transactionId = 'tx-1'");
			s.execute("INSERT INTO WorkflowHistory (portfolioId, stepId, status, dateCreated) VALUES (1, 2, 3, CURRENT_TIMESTAMP)");
		}
		as(7);
		welroren.secsignerext.PortfolioView view = new welroren.secsignerext.PortfolioView(1L, 1L, "tx-1", null, null, null);
		assertFalse(view.isUnavailable(connection));
		// A transaction id that does not match the portfolio makes the view unavailable.
		assertTrue(new welroren.secsignerext.PortfolioView(1L, 1L, "tx-2", null, null, null).isUnavailable(connection), "a guessed transaction id");
		assertEquals(welroren.secsignerext.ViewAvailability.AVAILABLE, view.getStatus(false, connection));
		// The internal view (true) needs configuration, while the public one is available.
		assertEquals(welroren.secsignerext.ViewAvailability.REQUIRES_CONFIGURATION, view.getStatus(true, connection));

		List<?> items = (List<?>) view.getPublicItems(new welroren.secsignerext.EmailAssetStore(), java.util.Locale.ENGLISH, 1L, context,
			DbContext.current(), connection).get("items");
		// The public items come in this fixed order, and the member is listed as processed.
		assertEquals(List.of("title", "note", "general_info", "signatories", "actions"), items.stream().map(i -> ((Map<?, ?>) i).get("type")).toList());
		Map<?, ?> info = (Map<?, ?>) items.get(2);
		assertEquals("Finished", info.get("status_translated"));
		assertNotNull(info.get("finished_date"));
		Map<?, ?> member = (Map<?, ?>) ((List<?>) ((Map<?, ?>) items.get(3)).get("signatories")).get(0);
		assertEquals("member", member.get("name"));
		assertEquals("Processed", member.get("state_translated"));

		// The public download is a zip whose first entry is the portfolio's PDF.
		welroren.secsignerext.FileContent zip = (welroren.secsignerext.FileContent) view.downloadPortfolio(false, connection, context).get("download-portfolio");
		assertEquals("application/zip", zip.getContentType());
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip.getContent())))
		{
			assertEquals("contract.pdf", in.getNextEntry().getName());
		}
		assertThrows(ConfigException.class, () -> view.downloadPortfolio(true, connection, context), "the internal view offers no download");
		// The preview view needs no portfolio data and starts with a sample title.
		assertEquals("Sample portfolio", ((Map<?, ?>) ((List<?>) new welroren.secsignerext.PortfolioPreviewView().getInternalItems(
			new welroren.secsignerext.EmailAssetStore(), java.util.Locale.ENGLISH, 1L, context, DbContext.current(), connection).get("items")).get(0)).get("title"));
	}
}
