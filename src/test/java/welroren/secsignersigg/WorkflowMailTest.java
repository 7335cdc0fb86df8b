/*
 * Drives the workflow mails through the schedulers and WorkflowMailer while a local SMTP server
 * collects what is sent. Each test starts from one org, a starter and a member user, a reminder
 * and lock configuration, and portfolio 1 with one step, its action option, two signers and a PDF
 * document. Tests then read the received messages, decoded by text, and at times the rows the
 * mailer or schedulers wrote, such as reminder counts, email history and signer references.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * The workflow mails through the server's start and a local SMTP server: portfolio 1 of org 1,
 * started by user 7, runs its step 1; its signers are user 8 ('member') and an external signer.
 */
class WorkflowMailTest extends MailServerTest
{
	WorkflowMailTest()
	{
		// The base address the mails' links begin with, checked in the invitation link test.
		super("https://portal.example.org");
	}

	@BeforeEach
	void start() throws Exception
	{
		// The configuration allows 2 signer reminders a day apart and 1 inactivity reminder, with
		// lockDuration 60 for the lock release job.
		rows("INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO UserId (UserIdId, orgId, userIdTypeId) VALUES (7, 1, 1), (8, 1, 1)",
			"INSERT INTO SecSignID (secSignId, userIdId, orgId, language) VALUES ('starter', 7, 1, 'en'), ('member', 8, 1, 'en')",
			"INSERT INTO IdProfile (userIdId, emailAddress, firstName, lastName) VALUES (7, 'starter@example.org', 'Sam', 'Starter'), (8, 'member@example.org', 'Mia', 'Member')",
			// as an admin saves it: only the reminder and lock fields
			"INSERT INTO WorkflowConf (orgId, maxSignerReminders, signerReminderDays, maxInactiveReminders, inactiveReminderDays, lockDuration) VALUES (1, 2, 1, 1, 1, 60)",
			"INSERT INTO WorkflPortfolio (workflowId, orgId, name, \"TYPE\", portfolioState, status, currentStepId, starterUserIdId, createdBy) VALUES (3, 1, 'Contract', 0, 6, 2, 1, 7, 7)",
			"INSERT INTO WorkflPfStep (portfolioId, requirementId, stepOrder) VALUES (1, 1, 1)",
			"INSERT INTO WflActionOption (workflowActionId, wflActionTypeId, sigApprovalId, dfltAlternative) VALUES (1, 2, 2, TRUE)",
			"INSERT INTO WflPfStepSigner (portfolioId, stepId, username, signerType, secSignIdId) VALUES (1, 1, 'member', 1, 8)",
			"INSERT INTO WflPfStepSigner (portfolioId, stepId, emailAddress, firstName, lastName, signerType) VALUES (1, 1, 'ext@example.org', 'Eve', 'External', 3)");
		row("INSERT INTO WorkflDocument (portfolioId, fileName, content) VALUES (1, 'contract.pdf', ?)", BuilderPage.pdf());
		UrlBuilder.refresh(context, connection);
	}

	@Test
	void theSchedulerRemindsEachSignerOfEachPortfolioOnceAndReleasesOldLocks() throws Exception
	{
		// ISO day number, 1 for Monday to 7 for Sunday, so the schedule period below matches
		// today.
		int today = LocalDate.now().getDayOfWeek().getValue();
		// the external Xavier (his row's name generated) signs portfolio 2; portfolio 3 is locked since two hours
		rows("INSERT INTO WorkflPortfolio (workflowId, orgId, name, \"TYPE\", portfolioState, status, currentStepId, starterUserIdId, createdBy) VALUES (3, 1, 'Offer', 0, 6, 2, 2, 7, 7)",
			"INSERT INTO WorkflPfStep (portfolioId, requirementId, stepOrder) VALUES (2, 1, 1)",
			"INSERT INTO WflPfStepSigner (portfolioId, stepId, username, emailAddress, firstName, lastName, signerType) VALUES (2, 2, 'signer-0a1b2c3d', 'xavier@example.org', 'Xavier', 'External', 3)",
			"INSERT INTO WorkflPortfolio (workflowId, orgId, name, \"TYPE\", portfolioState, status, starterUserIdId, lockedBy, dateLocked) VALUES (3, 1, 'Locked', 0, 6, 7, 7, 7, DATEADD(HOUR, -2, CURRENT_TIMESTAMP))",
			"INSERT INTO OrgSchedule (orgId, scheduleId, extraData, active) VALUES (1, 5, 'workflow-reminder', TRUE), (1, 5, 'workflow-lock', TRUE)",
			"INSERT INTO SchedulePeriod (scheduleId, dayOfWeek, \"HOUR\", \"MINUTE\", duration, intervalSeconds) VALUES (5, " + today + ", 0, 0, 1440, 1)");
		row("INSERT INTO WorkflDocument (portfolioId, fileName, content) VALUES (2, 'offer.pdf', ?)", BuilderPage.pdf());

		List<SchedulerThread> schedulers = ServerMain.startSchedulers(context);
		try
		{
			// Both jobs belong to schedule 5, and one scheduler thread is expected.
			assertEquals(1, schedulers.size());
			// Waits up to 20 seconds for five mails; the extra sleep gives repeated runs time to
			// send more if they would, so the exact count below proves no reminder is sent twice.
			assertTrue(smtp.waitForIncomingEmail(20000, 5));
			Thread.sleep(2500);
		}
		finally
		{
			// Stopped in finally so the threads don't keep running after a failed assertion.
			schedulers.forEach(SchedulerThread::requestStop);
		}

		MimeMessage[] mails = smtp.getReceivedMessages();
		// Five is ext, member and xavier with one reminder each, plus one inactivity mail to the
		// starter for each of portfolios 1 and 2.
		assertEquals(5, mails.length, "one reminder per signer and portfolio, one to the starter of each, the next only a day later");
		// The TreeMap sorts recipients alphabetically, which fixes the key order checked next.
		java.util.Map<String, List<String>> received = new java.util.TreeMap<>();
		for (MimeMessage mail : mails)
		{
			received.computeIfAbsent(mail.getAllRecipients()[0].toString(), k -> new java.util.ArrayList<>()).add(mail.getSubject() + "\n" + text(mail));
		}
		assertEquals(List.of("ext@example.org", "member@example.org", "starter@example.org", "xavier@example.org"), List.copyOf(received.keySet()));
		// Counts follow the sorted keys: ext 1, member 1, starter 2, xavier 1.
		assertEquals(List.of(1, 1, 2, 1), received.values().stream().map(List::size).toList());
		String body = received.get("member@example.org").stream().filter(t -> t.contains("contract.pdf")).findFirst().orElseThrow();
		assertTrue(body.startsWith("Reminder: documents waiting for your signature\n"), body);
		assertTrue(body.contains("The documents contract.pdf are still waiting for your signature."), body);
		assertTrue(body.contains("/rest/signatureportal/v1/ui/SignatureEditor/V4_"), "the step has an external signer: its link " + body);
		List<String> inactive = received.get("starter@example.org");
		assertTrue(inactive.stream().anyMatch(t -> t.contains("contract.pdf") && t.contains("has been waiting for Mia Member for some time.")), inactive.toString());
		// Xavier's username is generated, so the mail names him by his address.
		assertTrue(inactive.stream().anyMatch(t -> t.contains("offer.pdf") && t.contains("has been waiting for xavier@example.org for some time.")), inactive.toString());

		// The subquery reads portfolio 3's status in the same row as portfolio 1's reminder
		// counts.
		try (Statement s = connection.createStatement(); ResultSet r = s.executeQuery(
			"SELECT reminderCount, inactiveReminderCount, (SELECT status FROM WorkflPortfolio WHERE WorkflPortfolioId = 3) FROM WrkflPfSgnrRmdr WHERE portfolioId = 1"))
		{
			assertTrue(r.next());
			// One signer reminder and one inactivity reminder are recorded, and the locked
			// portfolio's status changed from 7 to 6.
			assertEquals(List.of(1, 1, 6), List.of(r.getInt(1), r.getInt(2), r.getInt(3)));
		}
	}

	@Test
	void theExternalSignersInvitationLinkOpensTheSignersSession() throws Exception
	{
		WorkflPortfolio portfolio = new PortfolioNameBo(context, null).findById(1L, connection);
		// Index 1 is the external signer, inserted after the member in start.
		WflPfStepSigner external = new StepSignerLoader(context, null).findByStep(1L, 1L, connection).get(1);
		WorkflowMailer mailer = new WorkflowMailer(ServiceLocator.getService(WorkflowConfigService.class).getConfig(1L), null);

		mailer.informSigner(external, portfolio, context, connection);

		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("ext@example.org", mails[0].getAllRecipients()[0].toString());
		assertEquals("Please sign: Contract", mails[0].getSubject());
		String body = text(mails[0]);
		assertTrue(body.contains("Sam Starter asks you to sign the documents of the workflow"), body);
		// Captures the secret after SignatureEditor/, which starts with V4_.
		Matcher link = Pattern.compile("https://portal\\.example\\.org/rest/signatureportal/v1/ui/SignatureEditor/(V4_[A-Za-z0-9_-]+)").matcher(body);
		assertTrue(link.find(), body);
		// Sending also writes an email history row whose status is the type's code and whose
		// reason is its name.
		try (Statement s = connection.createStatement(); ResultSet r = s.executeQuery("SELECT status, reason FROM WflEmailHistory"))
		{
			assertTrue(r.next());
			assertEquals(EmailHistoryType.INFORM_EXTERNAL_SIGNATURE.code, r.getInt(1));
			assertEquals("INFORM_EXTERNAL_SIGNATURE", r.getString(2));
		}

		String secret = link.group(1);
		assertTrue(SecSignerSession.isExternSecret(secret));
		try (java.sql.Connection other = context.openConnection())
		{
			// Drops the three-character V4_ prefix and looks the reference up through a second
			// connection, so the token must already be visible outside this transaction.
			WflPfStepSigner bound = new StepSignerLoader(context, null).findBySignerRef(secret.substring(3), other);
			assertEquals(external.getId(), bound.getId(), "the link's token is stored before the mail leaves: the signer follows it at once");
		}
		assertNull(new StepSignerLoader(context, null).findBySignerRef("guessed", connection), "an unknown secret names no signer");
	}

	@Test
	void aGroupAddressReachesOnlyThatMailAndNotTheMembersLaterMails() throws Exception
	{
		// the user with a group address, by his name and by his SecSign ID alone
		rows("INSERT INTO WflPfStepSigner (portfolioId, stepId, username, signerType, secSignIdId, groupEmailAddress) VALUES (1, 1, 'member', 1, 8, 'team@example.org')",
			"INSERT INTO WflPfStepSigner (portfolioId, stepId, signerType, secSignIdId, groupEmailAddress) VALUES (1, 1, 1, 8, 'team@example.org')");
		WorkflPortfolio portfolio = new PortfolioNameBo(context, null).findById(1L, connection);
		List<WflPfStepSigner> signers = new StepSignerLoader(context, null).findByStep(1L, 1L, connection);
		WorkflowConf config = ServiceLocator.getService(WorkflowConfigService.class).getConfig(1L);

		// Signers 2 and 3 are the member with the group address, with and without a username;
		// signer 0, the member without one, is mailed three times, before and after them, so three
		// mails reach the member and two the group.
		for (WflPfStepSigner signer : List.of(signers.get(0), signers.get(2), signers.get(0), signers.get(3), signers.get(0)))
		{
			new WorkflowMailer(config, null).informSigner(signer, portfolio, context, connection);
		}

		List<String> to = new java.util.ArrayList<>();
		for (MimeMessage mail : smtp.getReceivedMessages())
		{
			to.add(mail.getAllRecipients()[0].toString());
		}
		java.util.Collections.sort(to);
		assertEquals(List.of("member@example.org", "member@example.org", "member@example.org", "team@example.org", "team@example.org"), to,
			"the group address is for the group's mail only");
	}

	@Test
	void aFinishedPortfolioIsMailedToItsStarterAndItsClosuresWithItsDocuments() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			s.execute("UPDATE WorkflowConf SET informStarterOnFinish = TRUE WHERE orgId = 1");
			s.execute("UPDATE WorkflPortfolio SET status = 3, portfolioState = 2 WHERE WorkflPortfolioId = 1");
			s.execute("INSERT INTO WorkflPfClosure (portfolioId, emailAddress, sendDoc, sendCompltProtocol) VALUES (1, 'archive@example.org', TRUE, TRUE)");
			s.execute("INSERT INTO WorkflowHistory (portfolioId, stepId, status, userIdId) VALUES (1, 1, 35, 8)");
		}
		// Committed first, because the tasks below get no connection and read the portfolio
		// themselves.
		connection.commit();
		WorkflPortfolio portfolio = new PortfolioNameBo(context, null).findById(1L, connection);
		WorkflPfStep step = new PortfolioStepBo(context, null).findById(1L, connection);
		WorkflowMailer mailer = new WorkflowMailer(ServiceLocator.getService(WorkflowConfigService.class).getConfig(1L), null);

		// Calling the task directly sends its mail in this thread.
		mailer.portfolioStatusTask(portfolio, step, PortfolioStatus.fromCode(3)).call();
		mailer.closureTask(new ClosureCaller(context, null).findByPortfolioId(1L, connection), PortfolioStatus.fromCode(3), portfolio, step).call();

		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(2, mails.length);
		assertEquals("starter@example.org", mails[0].getAllRecipients()[0].toString());
		assertEquals("Your workflow has been finished: Contract", mails[0].getSubject());
		assertEquals("archive@example.org", mails[1].getAllRecipients()[0].toString());
		assertEquals("Workflow finished: Contract", mails[1].getSubject());
		// The zip with the documents is the last body part of the closure mail.
		MimeMultipart parts = (MimeMultipart) mails[1].getContent();
		Part zip = parts.getBodyPart(parts.getCount() - 1);
		assertEquals("Contract.zip", zip.getFileName());
		List<String> entries = new java.util.ArrayList<>();
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(zip.getInputStream()))
		{
			for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
			{
				entries.add(e.getName());
			}
		}
		// The closure asked for both the document and the complete protocol, so the archive holds
		// both.
		assertEquals(List.of("contract.pdf", "protocol.txt"), entries);
	}

	@Test
	void theStarterWithoutALanguageIsToldOfHisPortfoliosToBeDeleted() throws Exception
	{
		WorkflPortfolio portfolio = new PortfolioNameBo(context, null).findById(1L, connection);
		WorkflowMailer mailer = new WorkflowMailer(ServiceLocator.getService(WorkflowConfigService.class).getConfig(1L), null);

		// One portfolio is passed, so the mail's count reads 1.
		mailer.notifyDeletedPortfolios(List.of(portfolio), new java.util.Date(), context, connection);

		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("starter@example.org", mails[0].getAllRecipients()[0].toString());
		assertTrue(text(mails[0]).contains("1 of your workflows will be deleted on "), text(mails[0]));
	}

	/** The text of the mail's parts (HTML and text), decoded. */
	private static String text(Part part) throws Exception
	{
		// Multipart contents are walked recursively and their texts joined in part order.
		if (part.getContent() instanceof MimeMultipart)
		{
			MimeMultipart multipart = (MimeMultipart) part.getContent();
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < multipart.getCount(); i++)
			{
				text.append(text(multipart.getBodyPart(i)));
			}
			return text.toString();
		}
		// Non-text content such as an attachment stream adds nothing, so the zip never ends up in
		// the text.
		return part.getContent() instanceof String ? (String) part.getContent() : "";
	}
}
