/*
 * Tests the signature portal's UI pages end to end over HTTP. Before each test, listen inserts an
 * org, users, profiles and template 3 with one step. It starts a portfolio from that template as
 * user 7 and then starts the listener. Each test sends GET or JSON POST requests under the UI
 * path, with a session cookie such as s7, s8 or s9 or with none. It checks status codes and HTML
 * markers, and some tests read back the rows a request changed through the shared connection.
 * After each test, awaitMails waits for the builder's mails.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * The signature portal pages through the HTTP listener, for a portfolio of org 1 that the builder
 * made from template 3 "Contracts" (the starter's) and started for user 7 ('starter', an
 * administrator): it waits in its step (a simple signature approved by a code by SMS) for user 8
 * ('member') and an external signer; user 9 ('outsider') takes no part.
 */
class PortalPagesTest extends DatabaseTest
{
	/** The started portfolio, its step and the editor's path for that step. */
	long pid, sid;
	/**
	 * Relative page path of the started step's signature editor; it is built in listen once the
	 * portfolio id and current step id are known, e.g.
	 * "SignatureEditor/Portfolio/5/WorkflowStep/12" for pid 5 and sid 12.
	 */
	String editor;

	/**
	 * The order matters: the rows must exist before startFromTemplate reads template 3, step 31
	 * and its signers, and the listener starts only after the portfolio exists.
	 */
	@BeforeEach
	void listen() throws Exception
	{
		// The single WflActionOption row is the default (type 2, approval 3) that the editor
		// renders; the member's mobile number is what the masked phone check expects; the second
		// step signer has no SecSign ID and is flagged external, for the invitation-link test.
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId, language) VALUES ('starter', 7, 1, 'en'), ('member', 8, 1, 'en'), ('outsider', 9, 1, 'en')",
			"INSERT INTO IdProfile (userIdId, emailAddress, firstName, lastName, mobilPhoneNr) VALUES (7, 'starter@example.org', 'Sam', 'Starter', '+4930123456'), "
				+ "(8, 'member@example.org', 'Mia', 'Member', '+491701234567')",
			"INSERT INTO WflActionOption (workflowActionId, wflActionTypeId, sigApprovalId, accessTypeId, dfltAlternative) VALUES (1, 2, 3, 1, TRUE)",
			"INSERT INTO Workflow (WorkflowId, orgId, name, userId, published, signersOrdered) VALUES (3, 1, 'Contracts', 7, TRUE, TRUE)",
			"INSERT INTO WorkflowStep (WorkflowStepId, workflowId, requirementId, stepOrder) VALUES (31, 3, 1, 0)",
			"INSERT INTO WorkflStepSigner (stepId, username, signerType, secSignIdId, mustSign, active, external, emailAddress, firstName, lastName, mobilePhoneNr) "
				+ "VALUES (31, 'member', 1, 8, TRUE, TRUE, FALSE, 'member@example.org', 'Mia', 'Member', '+491701234567'), "
				+ "(31, 'ext@example.org', 1, NULL, TRUE, TRUE, TRUE, 'ext@example.org', 'Eve', 'Extern', NULL)",
			"INSERT INTO WorkflowConf (orgId, downloadLinkLifetime, defaultPdfPageNumber, signingTimeOffset, startTime, endTime, historyRetention, lockDuration) "
				+ "VALUES (1, 7, 0, 0, 0, 0, 0, 0)");
		// User 7 starts template 3; the returned portfolio gives the id and the current step that
		// the editor path and all later requests use.
		WorkflPortfolio portfolio = BuilderPage.startFromTemplate(7, 3, "Sam Starter", context, connection);
		pid = portfolio.getId();
		sid = portfolio.getCurrentStepId();
		editor = "SignatureEditor/Portfolio/" + pid + "/WorkflowStep/" + sid;
		// Starts the listener for org 1 and users 7, 8 and 9, whom the tests address by the
		// cookies s7, s8 and s9.
		startRest(1, 7, 8, 9);
	}

	@AfterEach
	void awaitMails() throws Exception
	{
		// Waits for the mails the builder queued, e.g. invitations from the start, before the next
		// test sets up.
		new BuilderPage().awaitMails();
	}

	/**
	 * GETs a UI page; a null session sends no cookie, which is how the refusal and external-link
	 * cases are exercised.
	 */
	HttpResponse<String> page(String page, String session) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + RestServer.UI_PATH + page));
		if (session != null)
		{
			request.header("Cookie", RestServer.SESSION_COOKIE + "=" + session);
		}
		// A new client per call; the body is decoded as a string for the HTML assertions.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * POSTs a JSON body as the given session; the cookie is always sent.
	 */
	HttpResponse<String> post(String page, String session, String json) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + RestServer.UI_PATH + page))
			.header("Cookie", RestServer.SESSION_COOKIE + "=" + session).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))
			.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void signatureEditorOfTheStepSigner() throws Exception
	{
		HttpResponse<String> page = page(editor, "s8");
		assertEquals(200, page.statusCode(), page.body());
		String html = page.body();
		assertTrue(html.contains("<header>member</header>") && html.contains("id=\"menu\""), html);
		// These attributes come from the default action option row: action type 2, an empty access
		// type and approval type 3.
		assertTrue(html.contains("data-wrklfactiontype=\"2\" data-accesstype=\"\" data-sigappovaltype=\"3\""), html);
		// The stored "+491701234567" is shown masked as "+49 170*****", keeping only country code
		// and prefix.
		assertTrue(html.contains("> Mia Member</p>") && html.contains("data-phonenumbermasked=\"+49 170*****\""), html);
		assertTrue(html.contains("<script type=\"application/x-www-form-urlencoded\" id=\"query\">portfolioid=" + pid + "&workflowstepid=" + sid + "</script>"), html);
		// the outsider signs in no step of it
		page = page(editor, "s9");
		assertEquals(403, page.statusCode(), page.body());
		assertTrue(page.body().contains("User &#39;outsider&#39; is not allowed to sign this workflow."), page.body());
	}

	@Test
	void alternativeActionsAreChosenBeforeSigning() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			// A second, non-default option (action type 4, approval 1) makes the page offer a
			// choice of action before the signature view.
			s.execute("INSERT INTO WflActionOption (workflowActionId, wflActionTypeId, sigApprovalId, accessTypeId, dfltAlternative) VALUES (1, 4, 1, 1, FALSE)");
		}
		// Committed so the row is visible to the request the listener handles outside this
		// transaction.
		connection.commit();
		String html = page(editor, "s8").body();
		assertTrue(html.contains("id=\"sp-alternativeaction\"") && !html.contains("id=\"sp-signature\""), html);
		// The choice is encoded as "actiontype,approval", here "4,1", inside HTML-escaped JSON.
		assertTrue(html.contains("&quot;ActionTypeSigType&quot;:&quot;4,1&quot;"), html);
		assertTrue(html.contains("Action: qualified signature, Signature type: sign"), html);

		// Choosing 4,1 must move the default flag: afterwards exactly one row is default, and it
		// is type 4.
		assertEquals(200, page(editor + "?selectalternativeactionsig=4,1", "s8").statusCode());
		try (ResultSet r = connection.createStatement().executeQuery("SELECT wflActionTypeId FROM WflActionOption WHERE dfltAlternative"))
		{
			assertTrue(r.next());
			assertEquals(4, r.getInt(1));
			assertFalse(r.next());
		}
		// 5,1 matches no option of the step, so the choice is refused with 400.
		assertEquals(400, page(editor + "?selectalternativeactionsig=5,1", "s8").statusCode());
	}

	@Test
	void workflowPageInItsModes() throws Exception
	{
		String html = page("PortfolioWorkflow/Portfolio/" + pid, "s7").body();
		assertTrue(html.contains("data-wfid=\"3\" data-tid=\"\" data-pid=\"" + pid + "\""), html);
		assertTrue(html.contains("data-portfoliostarted=\"true\"") && !html.contains("sp-workflow-start") && !html.contains("sp-workflow-resubmission"), html);
		// the member rejects it (refusing its document); the starter's copy, a resubmission, is edited with its predecessor shown
		BuilderPage.as(8, Map.of(), context, connection);
		WorkflowPortfolioDao service = ServiceLocator.getInstance().getPortfolioService();
		service.recordHistory(service.getPortfolio(pid), new PortfolioStepBo(context, null).getSteps(pid, connection).get(0),
			PortfolioStatus.withReason(4, "Wrong address", "member"), task -> { });
		// Marks every document of the portfolio as refused by user 8 in the current step.
		connection.createStatement().execute("INSERT INTO WorkflPfRefuse (portfolioId, documentId, stepId, userIdId) SELECT portfolioId, WorkflDocumentId, " + sid
			+ ", 8 FROM WorkflDocument WHERE portfolioId = " + pid);
		BuilderPage starter = BuilderPage.as(7, new HashMap<>(), context, connection);
		// The starter clones the rejected portfolio; the copy is the resubmission whose page must
		// point back to its predecessor.
		long copy = starter.clonePortfolio(starter.loadPortfolio(pid, context, connection), false, context, connection).getId();
		connection.commit();
		html = page("PortfolioWorkflow/Portfolio/" + copy + "?Edit", "s7").body();
		// The edit page of the copy shows the resubmission block with the old id, name, status
		// text "rejected" and the reason, not the plain edit block.
		assertTrue(!html.contains("sp-workflow-edit") && html.contains("id=\"sp-workflow-resubmission\" data-oldpid=\"" + pid + "\" data-oldportfolioname=\"Contracts\""
			+ " data-oldstatus=\"rejected\" data-oldstatusmsg=\"Wrong address\""), html);
		assertTrue(html.contains("data-editmode=\"true\" data-markedforresubmission=\"true\" data-portfoliostarted=\"true\""), html);
		// the path and the query name different portfolios; a member may not update it
		assertEquals(409, page("PortfolioWorkflow/Portfolio/" + pid + "?pid=" + copy, "s7").statusCode());
		// The member signs but may not update the portfolio, so its workflow page answers 403.
		assertEquals(403, page("PortfolioWorkflow/Portfolio/" + pid, "s8").statusCode());
	}

	@Test
	void templatePageForWhoMayEditTheTemplate() throws Exception
	{
		assertTrue(page("TemplateWorkflow?tid=3", "s7").body().contains("id=\"sp-template\""));
		try (Statement s = connection.createStatement())
		{
			// Membership in the SysAdmin group alone does not let user 9 edit the template; only
			// the WorkflAdmin row for workflow 3 below does.
			s.execute("INSERT INTO UserRole (userIdId, userGroupId) VALUES (9, 1)");
		}
		connection.commit();
		HttpResponse<String> page = page("TemplateWorkflow?tid=3", "s9");
		assertEquals(403, page.statusCode());
		assertTrue(page.body().contains("may not edit the template"), page.body());
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO WorkflAdmin (workflowId, userIdId) VALUES (3, 9)");
		}
		connection.commit();
		assertEquals(200, page("TemplateWorkflow?tid=3", "s9").statusCode());
	}

	@Test
	void presetPageOfTheUsersPreset() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			// The first preset of org 1 is looked up as PresetWorkflow/1; an unused id gives 404
			// and a missing id gives 400.
			s.execute("INSERT INTO WorkflowPreset (orgId, name, actionType, directSig) VALUES (1, 'Quick', 2, TRUE)");
		}
		connection.commit();
		HttpResponse<String> page = page("PresetWorkflow/1", "s7");
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("data-wrklfactiontype=\"2\"") && page.body().contains("> Sam Starter</p>"), page.body());
		assertEquals(404, page("PresetWorkflow/2", "s7").statusCode());
		assertEquals(400, page("PresetWorkflow", "s7").statusCode());
	}

	@Test
	void pagesWithoutDataAndRefusals() throws Exception
	{
		assertTrue(page("Error/", "s8").body().contains("id=\"sp-error\""));
		assertTrue(page("UiTest/", "s8").body().contains("id=\"sp-uitest\""));
		HttpResponse<String> silent = page("SilentSignature/", "s8");
		assertEquals(200, silent.statusCode());
		// The silent signature page has no data of its own and renders only a back link to the
		// dashboard.
		assertTrue(silent.body().contains("<main>\n\n<p><a href=\"/rest/signatureportal/v1/ui/Dashboard/\">Back</a></p>"), silent.body());

		// Without a cookie the page is refused with 401, and none of its content is returned.
		HttpResponse<String> refused = page("Error/", null);
		assertEquals(401, refused.statusCode());
		assertFalse(refused.body().contains("sp-error"), refused.body());
		// SignaturePortal/ and unknown page names both answer 404.
		assertEquals(404, page("SignaturePortal/", "s8").statusCode());
		assertEquals(404, page("Nothing/", "s8").statusCode());
	}

	@Test
	void externalSignerOpensTheEditorByHisLink() throws Exception
	{
		// the link of his invitation (the template's external signer of the step)
		String secret = SecSignerSession.createSignerToken(new StepSignerLoader(context, null).findByStep(sid, pid, connection).stream()
			.filter(s -> Boolean.TRUE.equals(s.isExternal())).findFirst().orElseThrow(), context, connection);
		connection.commit();
		// The token alone authenticates, so no cookie is sent; the page marks an external session
		// and shows no menu.
		HttpResponse<String> page = page("SignatureEditor/" + secret, null);
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("data-externalsession=\"true\"") && page.body().contains("data-externalemail=\"ext@example.org\""), page.body());
		assertFalse(page.body().contains("id=\"menu\""), page.body());
		// A token that matches no signer answers 404.
		assertEquals(404, page("SignatureEditor/V4_unknown", null).statusCode());
	}

	@Test
	void editorStateIsSavedAndRestored() throws Exception
	{
		// The same key (module, portfolio, step) is sent to save and to restore, so the restore
		// finds the saved state.
		String key = "\"key\":{\"module\":\"editor\",\"workflportfolioid\":" + pid + ",\"workflpfstepid\":" + sid + "}";
		// The position values are sent as strings; the restore returns width as the number 100.
		HttpResponse<String> saved = post(editor + "?SaveState", "s8",
			"{" + key + ",\"state\":{\"sigmethod\":{\"action\":2},\"sigpos\":[{\"page\":\"1\",\"left\":\"10\",\"top\":\"20\",\"width\":\"100\",\"height\":\"40\",\"invisible\":\"false\",\"virtual\":\"false\"}]}}");
		assertEquals(200, saved.statusCode(), saved.body());
		String restored = post(editor + "?RestoreState", "s8", "{" + key + "}").body();
		assertTrue(restored.contains("\"width\":100") && restored.contains("\"action\":2"), restored);
	}

	@Test
	void signatureProcessPageHandsTheProvidersAnswerToTheProcess() throws Exception
	{
		// Registers the session s8 (org 1, user 8) under which both processes are stored, so s7
		// later cannot reach them.
		ServiceLocator.getInstance().register(ApplicationSession.class, new ApplicationSession("s8", 1L, 8L));
		// One process carries a signature result and the other an attachment; the page reads the
		// provider's answer into whichever one the process has.
		SignatureProcess mab = new SignatureProcess(1L);
		mab.setSignatureResult(new SignatureResult());
		String mabId = ProcessStore.getInstance().register(mab, 1L);
		SignatureProcess csc = new SignatureProcess(1L);
		csc.setAttachment(new SignatureAttachment());
		String cscId = ProcessStore.getInstance().register(csc, 1L);

		// Code and RefId are written into the result's auth code and state, and the page carries
		// the process id.
		assertTrue(page("SignatureProcess/" + mabId + "?Code=c1&RefId=r1", "s8").body().contains("data-sigprocessid=\"" + mabId + "\""));
		assertEquals("c1", mab.getSignatureResult().getAuthCode());
		assertEquals("r1", mab.getSignatureResult().getState());
		// Without a code the attachment process answers 400.
		assertEquals(400, page("SignatureProcess/" + cscId, "s8").statusCode(), "a CSC provider sends a code");
		// A lowercase code becomes the attachment's authorization, and CancelSigProcess sets the
		// status to CANCELLED.
		assertEquals(200, page("SignatureProcess/" + cscId + "?code=k1&CancelSigProcess", "s8").statusCode());
		assertEquals("k1", csc.getAttachment().getAuthorization());
		assertEquals(ProcessStatus.CANCELLED, csc.getStatus());
		// FailSigProcess sets the status to NOK_ERROR; the response itself is not checked.
		page("SignatureProcess/" + mabId + "?FailSigProcess", "s8");
		assertEquals(ProcessStatus.NOK_ERROR, mab.getStatus());
		// Another session's process is not found, so s7 gets 404.
		assertEquals(404, page("SignatureProcess/" + mabId, "s7").statusCode(), "another session's process");
	}
}
