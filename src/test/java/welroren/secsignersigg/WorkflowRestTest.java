package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * The workflow resources (SPWorkflowDocument, SPWorkflow, SPPortfolioStatus, SPWorkflowStep,
 * SPPortfolio) through the REST listener, for org 1's administrators 21 'alice' (who starts) and
 * 22 'bob' (who signs; his SecSign ID's row is 32), and 23 'other' of org 2. Template 3 "Contracts"
 * has two ordered steps: bob views and checks, then the external eve uploads (a blocking action a
 * signer may end without a signing licence); preset 1 "Quick check" takes the steps of the request.
 */
class WorkflowRestTest extends MailServerTest
{
	static final String R = "/rest/signatureportal/v1/";

	@BeforeEach
	void start() throws Exception
	{
		smtp.purgeEmailFromAllMailboxes();
		// portfolio ids of their own: the server's caches (e.g. the mailer's documents by portfolio) outlive a test's server
		rows("ALTER TABLE WorkflPortfolio ALTER COLUMN WorkflPortfolioId RESTART WITH " + (1000 + new java.util.Random().nextInt(1_000_000)),
			"INSERT INTO Org (name, shortName) VALUES ('One', 'one'), ('Two', 'two')",
			"INSERT INTO UserGroup (UserGroupId, orgId, name) VALUES (1, 1, 'SysAdmin'), (2, 2, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (21, 1), (22, 1), (23, 2)",
			"INSERT INTO UserId (UserIdId, orgId, userIdTypeId) VALUES (21, 1, 1), (22, 1, 1), (23, 2, 1)",
			"INSERT INTO SecSignID (SecSignIDId, secSignId, userIdId, orgId, language) VALUES (21, 'alice', 21, 1, 'en'), (32, 'bob', 22, 1, 'en'), (23, 'other', 23, 2, 'en')",
			"INSERT INTO IdProfile (userIdId, emailAddress, firstName, lastName) VALUES (21, 'alice@example.org', 'Alice', 'Starter'), (22, 'bob@example.org', 'Bob', 'Signer')",
			// as an admin saves it: only the flags these workflows need
			"INSERT INTO WorkflowConf (orgId, closuresAllowed, informStarterOnFinish, allowDelegates, allowExternalSigners) VALUES (1, TRUE, TRUE, TRUE, TRUE)",
			"INSERT INTO WorkflowSettings (orgId, name, \"VALUE\") VALUES (1, 'adddocumentsinzip_starter', 'true'), (1, 'addprotocolinzip_starter', 'true')",
			"INSERT INTO WflActionOption (workflowActionId, wflActionTypeId, sigApprovalId, dfltAlternative) VALUES (1, 1, 1, TRUE), (2, 22, 1, TRUE)",
			"INSERT INTO Workflow (WorkflowId, orgId, name, shortName, userId, createdBy, published, signersOrdered) VALUES (3, 1, 'Contracts', 'contracts', 21, 21, TRUE, TRUE)",
			"INSERT INTO WorkflowStep (WorkflowStepId, workflowId, requirementId, stepOrder) VALUES (31, 3, 1, 0), (32, 3, 2, 1)",
			"INSERT INTO WorkflStepSigner (stepId, username, signerType, secSignIdId, mustSign, active) VALUES (31, 'bob', 1, 22, TRUE, TRUE)",
			"INSERT INTO WorkflStepSigner (stepId, username, signerType, mustSign, active, external, emailAddress, firstName, lastName) VALUES (32, 'eve@example.org', 3, TRUE, TRUE, TRUE, 'eve@example.org', 'Eve', 'Extern')",
			"INSERT INTO WorkflClosure (workflowId, emailAddress, sendWhenRejected) VALUES (3, 'archive@example.org', TRUE)",
			"INSERT INTO WorkflowPreset (orgId, name, shortName, actionId) VALUES (1, 'Quick check', 'quick', 1)");
		startRest(1, 21, 22);
		RestServer.addSession(new ApplicationSession("s23", 2L, 23L));
	}

	@AfterEach
	void awaitMails() throws Exception
	{
		new BuilderPage().awaitMails();
	}

	/** The number the JSON answer has for the key (the first of a list). */
	static String value(HttpResponse<String> answer, String key)
	{
		Matcher m = Pattern.compile("\"" + key + "\":\\[?([0-9]+)").matcher(answer.body());
		assertTrue(m.find(), answer.body());
		return m.group(1);
	}

	/** The recipient and subject of each mail received so far (waiting for the count). */
	List<String> mails(int count) throws Exception
	{
		assertTrue(smtp.waitForIncomingEmail(10000, count), "expected " + count + " mails");
		List<String> mails = new ArrayList<>();
		for (MimeMessage mail : smtp.getReceivedMessages())
		{
			mails.add(mail.getAllRecipients()[0] + " " + mail.getSubject());
		}
		return mails;
	}

	/** Alice's upload of the PDFs into a new portfolio: its id ("portfolioid") and those of the documents ("docids"). */
	HttpResponse<String> upload(String... names) throws Exception
	{
		String pdf = Base64.getEncoder().encodeToString(BuilderPage.pdf());
		List<String> documents = new ArrayList<>();
		for (String name : names)
		{
			documents.add("{\"name\":\"" + name + "\",\"content\":\"" + pdf + "\"}");
		}
		HttpResponse<String> uploaded = call("POST", R + "SPWorkflowDocument", "s21", "{\"documents\":" + documents + "}");
		assertEquals(200, uploaded.statusCode(), uploaded.body());
		return uploaded;
	}

	/** The started portfolio of alice's from preset 1, bob checking in its one step; its id and step. */
	String[] startFromPreset() throws Exception
	{
		String pid = value(upload("offer.pdf"), "portfolioid");
		assertEquals(200, call("POST", R + "SPWorkflow", "s21", "{\"presetid\":1,\"portfolioid\":" + pid
			+ ",\"steps\":[{\"action\":1,\"signers\":[{\"name\":\"bob\",\"signer_type\":\"user\"}]}]}").statusCode());
		assertEquals(200, call("POST", R + "SPWorkflow/" + pid, "s21", null).statusCode());
		return new String[] { pid, value(call("GET", R + "SPPortfolioStatus/" + pid, "s21", null), "workflowstepid") };
	}

	@Test
	void aTemplatePortfolioIsStartedEndedByItsSignersAndDownloaded() throws Exception
	{
		String pid = value(upload("a.pdf", "b.pdf"), "portfolioid");
		assertEquals(200, call("POST", R + "SPWorkflow", "s21", "{\"templateid\":3,\"portfolioid\":" + pid + "}").statusCode());
		assertEquals(200, call("POST", R + "SPWorkflow/" + pid, "s21", null).statusCode());
		assertEquals(List.of("bob@example.org Invitation to sign: a.pdf, b.pdf"), mails(1));
		HttpResponse<String> status = call("GET", R + "SPPortfolioStatus/" + pid, "s21", null);
		assertEquals("2", value(status, "portfoliostatus"));
		String first = value(status, "workflowstepid");

		// bob has checked the documents; locked meanwhile, the portfolio waits for eve
		assertEquals(200, call("POST", R + "SPWorkflowStep/" + pid + "/" + first, "s22", null).statusCode());
		assertEquals(200, call("POST", R + "SPPortfolio/" + pid + "/Lock", "s21", null).statusCode());
		assertEquals("7", value(call("GET", R + "SPPortfolioStatus/" + pid, "s21", null), "portfoliostatus"));
		assertEquals(200, call("POST", R + "SPPortfolio/" + pid + "/Unlock", "s21", null).statusCode());
		status = call("GET", R + "SPPortfolioStatus/" + pid, "s21", null);
		assertEquals("6", value(status, "portfoliostatus"));
		assertEquals("eve@example.org Please sign: Contracts", mails(2).get(1));
		String invitation = GreenMailUtil.getBody(smtp.getReceivedMessages()[1]).replace("=\r\n", "");
		assertEquals(1, invitation.split("Hello").length - 1, "the mail builder greets, the text does not: " + invitation);
		Matcher link = Pattern.compile("V4_[A-Za-z0-9_-]+").matcher(invitation);
		assertTrue(link.find());

		// eve ends her step by her link alone; the portfolio is finished
		HttpResponse<String> eve = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + R + "SPWorkflowStep/" + pid
			+ "/" + value(status, "workflowstepid") + "/" + link.group())).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, eve.statusCode(), eve.body());
		status = call("GET", R + "SPPortfolioStatus/" + pid, "s21", null);
		assertEquals(List.of("3", "2"), List.of(value(status, "portfoliostatus"), value(status, "portfoliostate")));
		assertEquals(List.of("alice@example.org Your workflow has been finished: Contracts", "archive@example.org Workflow finished: Contracts"),
			mails(4).subList(2, 4).stream().sorted().toList(), "the closure is called once, at the end");

		HttpResponse<String> download = call("GET", R + "SPPortfolio/" + pid + "?Download", "s21", null);
		List<String> names = new ArrayList<>();
		@SuppressWarnings("unchecked")
		List<Double> zip = (List<Double>) ((Map<String, Object>) AbstractRestHandler.fromJson(download.body()).get("download-portfolio")).get("content");
		byte[] bytes = new byte[zip.size()];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = zip.get(i).byteValue();
		}
		try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(bytes)))
		{
			for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry())
			{
				names.add(entry.getName());
			}
		}
		assertEquals(List.of("a.pdf", "b.pdf", "protocol.txt"), names);
	}

	@Test
	void aCreateNeedsADocumentAndAnActionTheConfigAllows() throws Exception
	{
		String steps = ",\"steps\":[{\"action\":%d,\"signers\":[{\"name\":\"bob\",\"signer_type\":\"user\"}]}]}";
		HttpResponse<String> refused = call("POST", R + "SPWorkflow", "s21", "{\"presetid\":1" + String.format(steps, 1));
		assertEquals(400, refused.statusCode());
		assertTrue(refused.body().contains("has no documents."), refused.body());

		// of two documents uploaded, one is deleted again
		HttpResponse<String> uploaded = upload("offer.pdf", "draft.pdf");
		String pid = value(uploaded, "portfolioid");
		assertEquals(200, call("DELETE", R + "SPWorkflowDocument/" + value(uploaded, "docids"), "s21", null).statusCode());
		try (Statement s = connection.createStatement(); ResultSet r = s.executeQuery("SELECT name FROM WorkflDocument WHERE portfolioId = " + pid))
		{
			assertTrue(r.next());
			assertEquals("draft.pdf", r.getString(1));
			assertFalse(r.next());
		}
		refused = call("POST", R + "SPWorkflow", "s21", "{\"presetid\":1,\"portfolioid\":" + pid + String.format(steps, 2));
		assertEquals(493, refused.statusCode(), "signatures of the portal need the signing licence");
		assertTrue(refused.body().contains("Workflow step action \\u0027simple signature\\u0027 is not allowed by workflow config."), refused.body());
		assertEquals(200, call("POST", R + "SPWorkflow", "s21", "{\"presetid\":1,\"portfolioid\":" + pid + String.format(steps, 1)).statusCode());
	}

	@Test
	void aStepIsDelegatedAndRejectedButNotSignedWithoutLicenceNorSeenFromAnotherOrg() throws Exception
	{
		String[] started = startFromPreset();
		String step = R + "SPWorkflowStep/" + started[0] + "/" + started[1];
		mails(1);
		assertEquals(200, call("POST", step, "s22", "{\"delegate\":{\"signer_type\":\"external\",\"name\":\"dora@example.org\",\"emailaddress\":\"dora@example.org\"}}")
			.statusCode());
		List<String> mails = mails(3);
		assertTrue(mails.stream().anyMatch(m -> m.startsWith("dora@example.org Please sign: ")), "the delegate is invited: " + mails);
		assertTrue(mails.stream().anyMatch(m -> m.startsWith("bob@example.org You have been delegated: ")), "the delegating signer told: " + mails);
		try (Statement s = connection.createStatement(); ResultSet r = s.executeQuery("SELECT statusMsg FROM WorkflowHistory WHERE status = 26"))
		{
			assertTrue(r.next());
			assertEquals("bob -> dora@example.org", r.getString(1));
		}

		HttpResponse<String> signing = call("GET", R + "SPPortfolio/" + started[0] + "/action/2?action=download-portfolio-for-secsigner-webrun", "s21", null);
		assertEquals(493, signing.statusCode());
		assertTrue(signing.body().contains("Cannot sign documents. The action \\u0027simple signature\\u0027 is not allowed by workflow config."), signing.body());
		assertEquals(403, call("GET", R + "SPPortfolioStatus/" + started[0], "s23", null).statusCode());

		assertEquals(200, call("DELETE", step + "?reason=Wrong+amount", "s22", null).statusCode());
		HttpResponse<String> status = call("GET", R + "SPPortfolioStatus/" + started[0], "s21", null);
		assertEquals(List.of("4", "3"), List.of(value(status, "portfoliostatus"), value(status, "portfoliostate")));
		assertTrue(status.body().contains("\"portfoliostatusmsg\":\"Wrong amount\""), status.body());
	}
}
