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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The signature portal pages through the HTTP listener: portfolio 1 "Contract" of org 1, started
 * by user 7 ('starter', an administrator), waits in step 1 (a simple signature approved by a code
 * by SMS) for user 8 ('member'); user 9 ('outsider') takes no part; template 3 "Contracts" is the
 * starter's.
 */
class PortalPagesTest extends DatabaseTest
{
	RestServer rest;

	@BeforeEach
	void listen() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO Org (name, shortName) VALUES ('One', 'one')");
			s.execute("INSERT INTO UserGroup (orgId, name) VALUES (1, 'SysAdmin')");
			s.execute("INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1)");
			s.execute("INSERT INTO SecSignID (secSignId, userIdId, orgId, language) VALUES ('starter', 7, 1, 'en'), ('member', 8, 1, 'en'), ('outsider', 9, 1, 'en')");
			s.execute("INSERT INTO IdProfile (userIdId, emailAddress, firstName, lastName, mobilPhoneNr) VALUES (7, 'starter@example.org', 'Sam', 'Starter', '+4930123456')");
			s.execute("INSERT INTO WorkflPortfolio (workflowId, orgId, name, \"TYPE\", portfolioState, status, currentStepId, starterUserIdId, createdBy, ordered) "
				+ "VALUES (3, 1, 'Contract', 0, 2, 2, 1, 7, 7, TRUE)");
			s.execute("INSERT INTO WorkflPfStep (portfolioId, requirementId, stepOrder) VALUES (1, 1, 1)");
			s.execute("INSERT INTO WflActionOption (workflowActionId, wflActionTypeId, sigApprovalId, accessTypeId, dfltAlternative) VALUES (1, 2, 3, 1, TRUE)");
			s.execute("INSERT INTO WflPfStepSigner (portfolioId, stepId, username, signerType, secSignIdId, mustSign, \"CURRENT\", emailAddress, firstName, lastName, "
				+ "mobilePhoneNr, accessToken) VALUES (1, 1, 'member', 1, 8, TRUE, TRUE, 'member@example.org', 'Mia', 'Member', '+491701234567', NULL)");
			s.execute("INSERT INTO Workflow (WorkflowId, orgId, name, userId, published) VALUES (3, 1, 'Contracts', 7, TRUE)");
		}
		connection.commit();
		rest = RestServer.start(context, 0);
		RestServer.addSession(new ApplicationSession("s7", 1L, 7L));
		RestServer.addSession(new ApplicationSession("s8", 1L, 8L));
		RestServer.addSession(new ApplicationSession("s9", 1L, 9L));
	}

	@AfterEach
	void stop()
	{
		rest.stop();
	}

	HttpResponse<String> page(String page, String session) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + RestServer.UI_PATH + page));
		if (session != null)
		{
			request.header("Cookie", RestServer.SESSION_COOKIE + "=" + session);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> post(String page, String session, String json) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + RestServer.UI_PATH + page))
			.header("Cookie", RestServer.SESSION_COOKIE + "=" + session).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))
			.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void signatureEditorOfTheStepSigner() throws Exception
	{
		HttpResponse<String> page = page("SignatureEditor/Portfolio/1/WorkflowStep/1", "s8");
		assertEquals(200, page.statusCode(), page.body());
		String html = page.body();
		assertTrue(html.contains("<header>member</header>") && html.contains("id=\"menu\""), html);
		assertTrue(html.contains("data-wrklfactiontype=\"2\" data-accesstype=\"\" data-sigappovaltype=\"3\""), html);
		assertTrue(html.contains("> Mia Member</p>") && html.contains("data-phonenumbermasked=\"+49 170*****\""), html);
		assertTrue(html.contains("<script type=\"application/x-www-form-urlencoded\" id=\"query\">portfolioid=1&workflowstepid=1</script>"), html);
		// the outsider signs in no step of it
		page = page("SignatureEditor/Portfolio/1/WorkflowStep/1", "s9");
		assertEquals(403, page.statusCode(), page.body());
		assertTrue(page.body().contains("User &#39;outsider&#39; is not allowed to sign this workflow."), page.body());
	}

	@Test
	void alternativeActionsAreChosenBeforeSigning() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO WflActionOption (workflowActionId, wflActionTypeId, sigApprovalId, accessTypeId, dfltAlternative) VALUES (1, 4, 1, 1, FALSE)");
		}
		connection.commit();
		String html = page("SignatureEditor/Portfolio/1/WorkflowStep/1", "s8").body();
		assertTrue(html.contains("id=\"sp-alternativeaction\"") && !html.contains("id=\"sp-signature\""), html);
		assertTrue(html.contains("&quot;ActionTypeSigType&quot;:&quot;4,1&quot;"), html);
		assertTrue(html.contains("Action: qualified signature, Signature type: sign"), html);

		assertEquals(200, page("SignatureEditor/Portfolio/1/WorkflowStep/1?selectalternativeactionsig=4,1", "s8").statusCode());
		try (ResultSet r = connection.createStatement().executeQuery("SELECT wflActionTypeId FROM WflActionOption WHERE dfltAlternative"))
		{
			assertTrue(r.next());
			assertEquals(4, r.getInt(1));
			assertFalse(r.next());
		}
		assertEquals(400, page("SignatureEditor/Portfolio/1/WorkflowStep/1?selectalternativeactionsig=5,1", "s8").statusCode());
	}

	@Test
	void workflowPageInItsModes() throws Exception
	{
		String html = page("PortfolioWorkflow/Portfolio/1", "s7").body();
		assertTrue(html.contains("data-wfid=\"3\" data-tid=\"\" data-pid=\"1\""), html);
		assertTrue(html.contains("data-portfoliostarted=\"true\"") && !html.contains("sp-workflow-start") && !html.contains("sp-workflow-resubmission"), html);
		// a resubmission of the portfolio is edited, its predecessor shown
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO WorkflPortfolio (workflowId, orgId, name, \"TYPE\", portfolioState, status, statusMsg, starterUserIdId, createdBy, clonedFrom) "
				+ "VALUES (3, 1, 'Contract 2', 0, 1, 1, NULL, 7, 7, 1)");
			s.execute("UPDATE WorkflPortfolio SET status = 4, statusMsg = 'Wrong address' WHERE WorkflPortfolioId = 1");
		}
		connection.commit();
		html = page("PortfolioWorkflow/Portfolio/2?Edit", "s7").body();
		assertTrue(!html.contains("sp-workflow-edit") && html.contains("id=\"sp-workflow-resubmission\" data-oldpid=\"1\" data-oldportfolioname=\"Contract\""
			+ " data-oldstatus=\"rejected\" data-oldstatusmsg=\"Wrong address\""), html);
		assertTrue(html.contains("data-editmode=\"true\" data-markedforresubmission=\"true\" data-portfoliostarted=\"true\""), html);
		// the path and the query name different portfolios; a member may not update it
		assertEquals(409, page("PortfolioWorkflow/Portfolio/1?pid=2", "s7").statusCode());
		assertEquals(403, page("PortfolioWorkflow/Portfolio/1", "s8").statusCode());
	}

	@Test
	void templatePageForWhoMayEditTheTemplate() throws Exception
	{
		assertTrue(page("TemplateWorkflow?tid=3", "s7").body().contains("id=\"sp-template\""));
		try (Statement s = connection.createStatement())
		{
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
		assertTrue(silent.body().contains("<main>\n\n<p><a href=\"/rest/signatureportal/v1/ui/Dashboard/\">Back</a></p>"), silent.body());

		HttpResponse<String> refused = page("Error/", null);
		assertEquals(401, refused.statusCode());
		assertFalse(refused.body().contains("sp-error"), refused.body());
		assertEquals(404, page("SignaturePortal/", "s8").statusCode());
		assertEquals(404, page("Nothing/", "s8").statusCode());
	}

	@Test
	void externalSignerOpensTheEditorByHisLink() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			s.execute("INSERT INTO WflPfStepSigner (portfolioId, stepId, username, signerType, mustSign, active, external, \"CURRENT\", emailAddress, firstName, "
				+ "lastName, accessToken) VALUES (1, 1, 'ext@example.org', 1, TRUE, TRUE, TRUE, TRUE, 'ext@example.org', 'Eve', 'Extern', 'tok1')");
		}
		connection.commit();
		HttpResponse<String> page = page("SignatureEditor/V4_tok1", null);
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("data-externalsession=\"true\"") && page.body().contains("data-externalemail=\"ext@example.org\""), page.body());
		assertFalse(page.body().contains("id=\"menu\""), page.body());
		assertEquals(404, page("SignatureEditor/V4_unknown", null).statusCode());
	}

	@Test
	void editorStateIsSavedAndRestored() throws Exception
	{
		String key = "\"key\":{\"module\":\"editor\",\"workflportfolioid\":1,\"workflpfstepid\":1}";
		HttpResponse<String> saved = post("SignatureEditor/Portfolio/1/WorkflowStep/1?SaveState", "s8",
			"{" + key + ",\"state\":{\"sigmethod\":{\"action\":2},\"sigpos\":[{\"page\":\"1\",\"left\":\"10\",\"top\":\"20\",\"width\":\"100\",\"height\":\"40\",\"invisible\":\"false\",\"virtual\":\"false\"}]}}");
		assertEquals(200, saved.statusCode(), saved.body());
		String restored = post("SignatureEditor/Portfolio/1/WorkflowStep/1?RestoreState", "s8", "{" + key + "}").body();
		assertTrue(restored.contains("\"width\":100") && restored.contains("\"action\":2"), restored);
	}

	@Test
	void signatureProcessPageHandsTheProvidersAnswerToTheProcess() throws Exception
	{
		ServiceLocator.getInstance().register(ApplicationSession.class, new ApplicationSession("s8", 1L, 8L));
		SignatureProcess mab = new SignatureProcess(1L);
		mab.setSignatureResult(new SignatureResult());
		String mabId = ProcessStore.getInstance().register(mab, 1L);
		SignatureProcess csc = new SignatureProcess(1L);
		csc.setAttachment(new SignatureAttachment());
		String cscId = ProcessStore.getInstance().register(csc, 1L);

		assertTrue(page("SignatureProcess/" + mabId + "?Code=c1&RefId=r1", "s8").body().contains("data-sigprocessid=\"" + mabId + "\""));
		assertEquals("c1", mab.getSignatureResult().getAuthCode());
		assertEquals("r1", mab.getSignatureResult().getState());
		assertEquals(400, page("SignatureProcess/" + cscId, "s8").statusCode(), "a CSC provider sends a code");
		assertEquals(200, page("SignatureProcess/" + cscId + "?code=k1&CancelSigProcess", "s8").statusCode());
		assertEquals("k1", csc.getAttachment().getAuthorization());
		assertEquals(ProcessStatus.CANCELLED, csc.getStatus());
		page("SignatureProcess/" + mabId + "?FailSigProcess", "s8");
		assertEquals(ProcessStatus.NOK_ERROR, mab.getStatus());
		assertEquals(404, page("SignatureProcess/" + mabId, "s7").statusCode(), "another session's process");
	}
}
