/*
 * Drives the workflow builder through BuilderPage against a database and a test SMTP server.
 * start() seeds one org, four users, a workflow configuration, template 3 and a signature
 * annotation, and commits them. Each test then starts, signs, delegates, rejects, copies or
 * refuses portfolios, and checks states, history rows and received mails. Mails arrive from a mail
 * thread, so recipients() waits for a total count and returns the recipients of everything
 * received so far, in arrival order. sign() combines the builder's signing path with recording the
 * step's end and continuing the portfolio, which is the order the builder needs to move to the
 * next step.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The workflow builder's jobs as a portal page reaches them (a minimal page on the builder), for
 * logged-in users of org 1: 7 'starter', 8 'member' and 10 'second' sign, 9 'outsider' takes no
 * part. Template 3 "Contracts" has two ordered steps (member, then second) and a closure.
 */
class WorkflowBuilderTest extends MailServerTest
{
	@BeforeEach
	void start() throws Exception
	{
		// Every test starts with empty mailboxes, because recipients() counts all mails received.
		smtp.purgeEmailFromAllMailboxes();
		// portfolio ids of their own: the server's caches (e.g. the mailer's documents by portfolio) outlive a test's server
		rows("ALTER TABLE WorkflPortfolio ALTER COLUMN WorkflPortfolioId RESTART WITH " + (1000 + new java.util.Random().nextInt(1_000_000)),
			"INSERT INTO Org (name, shortName) VALUES ('One', 'one')",
			"INSERT INTO UserId (UserIdId, orgId, userIdTypeId) VALUES (7, 1, 1), (8, 1, 1), (9, 1, 1), (10, 1, 1)",
			"INSERT INTO SecSignID (SecSignIDId, secSignId, userIdId, orgId, language) VALUES (7, 'starter', 7, 1, 'en'), (8, 'member', 8, 1, 'en'), (9, 'outsider', 9, 1, 'en'), (10, 'second', 10, 1, 'en')",
			"INSERT INTO IdProfile (userIdId, emailAddress, firstName, lastName) VALUES (7, 'starter@example.org', 'Sam', 'Starter'), (8, 'member@example.org', 'Mia', 'Member'), (10, 'second@example.org', 'Sid', 'Second')",
			"INSERT INTO WorkflowConf (orgId, externalLanguage, maxSignerReminders, signerReminderDays, downloadLinkLifetime, defaultPdfPageNumber, signingTimeOffset, startTime, endTime, historyRetention, lockDuration, closuresAllowed, informStarterOnFinish, allowDelegates, allowExternalSigners, greekEtcSetting) VALUES (1, 1, 2, 1, 7, 0, 0, 0, 0, 0, 0, TRUE, TRUE, TRUE, TRUE, FALSE)",
			"INSERT INTO WflActionOption (workflowActionId, wflActionTypeId, sigApprovalId, dfltAlternative) VALUES (1, 2, 2, TRUE)",
			"INSERT INTO Workflow (WorkflowId, orgId, name, shortName, userId, createdBy, published, signersOrdered) VALUES (3, 1, 'Contracts', 'contracts', 7, 7, TRUE, TRUE)",
			"INSERT INTO WorkflowStep (WorkflowStepId, workflowId, requirementId, stepOrder) VALUES (31, 3, 1, 0), (32, 3, 1, 1)",
			"INSERT INTO WorkflStepSigner (stepId, username, signerType, secSignIdId, mustSign, active) VALUES (31, 'member', 1, 8, TRUE, TRUE), (32, 'second', 1, 10, TRUE, TRUE)",
			"INSERT INTO WorkflClosure (workflowId, emailAddress, sendWhenRejected) VALUES (3, 'archive@example.org', TRUE)",
			"INSERT INTO UserGroup (UserGroupId, orgId, name) VALUES (1, 1, 'SysAdmin')",
			"INSERT INTO UserRole (userIdId, userGroupId) VALUES (7, 1), (8, 1), (10, 1)");
		// The annotation starts from settings type 2 with everything off, and then gets contact
		// info and a resizable 150×50 box. sign() builds its annotation from the same type.
		welroren.bo.SigAnnotation annotation = AnnotationSettingsTest.allOff(AnnotationTypeUtil.toSettingsType(2));
		annotation.setOrgId(1L);
		annotation.setShowContactInfo(true);
		annotation.setSizeAdjustable(true);
		annotation.setWidth(150);
		annotation.setHeight(50);
		new SigAnnotationDao(context, null).insert(annotation, connection);
		// The seed is committed so that later rollbacks in a test, as in the preset test, cannot
		// undo it.
		connection.commit();
	}

	@AfterEach
	void awaitMails() throws Exception
	{
		new BuilderPage().awaitMails();
	}

	/** A request of the logged-in user on the page. */
	private BuilderPage as(long userIdId, Map<String, Object> body) throws Exception
	{
		// Each call builds a new page for that user and request body. service() and load() depend
		// on this to act as a given user.
		return BuilderPage.as(userIdId, body, context, connection);
	}

	/** The recipients of the mails received so far (waiting for the mail thread's count). */
	private List<String> recipients(int count) throws Exception
	{
		// This waits up to 10 seconds for at least count mails. The list covers all mails so far,
		// so counts add up: after one invitation, the next step's invitation makes recipients(2).
		assertTrue(smtp.waitForIncomingEmail(10000, count), "expected " + count + " mails");
		List<String> to = new ArrayList<>();
		for (MimeMessage mail : smtp.getReceivedMessages())
		{
			// Only the first recipient of each mail is recorded.
			to.add(mail.getAllRecipients()[0].toString());
		}
		return to;
	}

	/** A portfolio from template 3 with one uploaded PDF, prepared and started by the starter. */
	private WorkflPortfolio startFromTemplate() throws Exception
	{
		return BuilderPage.startFromTemplate(7, 3, "Sam Starter", context, connection);
	}

	/** The portfolio service of a new request of the user (as the builder's callers reach it). */
	private WorkflowPortfolioDao service(long userIdId) throws Exception
	{
		// The page itself is not used. Building it makes the locator's portfolio service belong to
		// this user's request.
		as(userIdId, Map.of());
		return ServiceLocator.getInstance().getPortfolioService();
	}

	private WorkflPortfolio load(WorkflPortfolio portfolio) throws Exception
	{
		// Always loaded as the starter, user 7.
		return as(7, Map.of()).loadPortfolio(portfolio.getId(), context, connection);
	}

	private WorkflPfStep step(WorkflPortfolio portfolio, int index) throws SQLException
	{
		// Steps are taken by their position in the loaded list: index 0 is member's step and index
		// 1 is second's.
		return new PortfolioStepBo(context, null).getSteps(portfolio.getId(), connection).get(index);
	}

	/**
	 * The signer signs his step: the builder's own signing path signs the step's PDF with his soft
	 * sign unit and the annotation of the editor's position (called directly, as a sign action would
	 * past the signing licence check, which refuses the portal's signatures here: see the preset
	 * test), the signature verifies; the step's end is recorded and the builder moves on.
	 */
	private void sign(long userIdId, WorkflPortfolio portfolio, int stepIndex) throws Exception
	{
		WorkflPfStep signed = step(portfolio, stepIndex);
		WorkflPortfolio current = load(portfolio);
		java.security.KeyPair keys = TestCerts.rsaKeyPair();
		TestCerts.softSignUnit(1, userIdId, keys.getPrivate(), new java.security.cert.X509Certificate[] { TestCerts.cert("CN=" + userIdId, keys, "CN=" + userIdId, keys, false, null) }, connection);
		BuilderPage page = as(userIdId, new LinkedHashMap<>());
		// The portfolio's first document is signed.
		welroren.workflow.bo.WorkflDocument document = new WorkflDocumentDao2(context, null).findByPortfolio(portfolio.getId(), false, connection).get(0);
		SigningContext signing = new SigningContext(current, current.getId(), document);
		signing.setStepId(signed.getId());
		// The signature goes on page 1 at left 50, top 100, visible and not virtual.
		signing.setAnnotations(page.createAnnotationItems(document, List.of(Map.of("docname", document.getName(), "page", "1", "left", "50", "top", "100",
			"invisible", "false", "virtual", "false")), true,
			null, false, page.createAnnotation(AnnotationTypeUtil.toSettingsType(2), context, connection), null, null, current.getId(), context, connection));
		// PAdES signature of the one prepared document. The signed PDF comes back as the holder's
		// first image.
		SigningSessionHolder holder = page.signDocuments(List.of(signing), null, userIdId, false, false, SignatureFormat.PADES, false, context, connection);
		PdfSignature signature = new PdfSignature(holder.getPdfImages().get(0));
		assertTrue(signature.verify(0, null, null, false, false, null));
		assertEquals("CN=" + userIdId, signature.getSignerCertificate(0).getCertificate().getSubjectX500Principal().getName());
		try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.Loader.loadPDF(holder.getPdfImages().get(0)))
		{
			// A placed annotation has a rectangle of width greater than zero.
			assertTrue(pdf.getPage(0).getAnnotations().get(0).getRectangle().getWidth() > 0, "the signature's annotation is placed");
		}

		// The history entry with status 35 marks the step's end. The after-commit tasks are
		// discarded here.
		service(userIdId).recordHistory(current, signed, PortfolioStatus.fromPortfolio(current, 35), task -> { });
		page = as(userIdId, new LinkedHashMap<>());
		// A new page reloads the portfolio and step so that continuing sees the recorded history.
		// The commit then makes the move to the next step persist.
		page.continuePortfolio(page.loadPortfolio(portfolio.getId(), context, connection), step(portfolio, stepIndex), false, context, connection);
		connection.commit();
	}

	@Test
	void aPortfolioFromATemplateStartsAndInvitesItsFirstSigner() throws Exception
	{
		// No workflow option licence is installed, so the start skips the signers' action-right
		// check.
		assertFalse(context.getLicence().isWorkflowOptionLicensed(), "without licence the signers' action rights are not checked at the start");
		WorkflPortfolio portfolio = startFromTemplate();
		assertEquals(2, portfolio.getStatus());
		assertEquals(PortfolioTypeUtils.STATE_RUNNING, portfolio.getPortfolioState());
		// The template's steps are ordered, so only the first step's signer, member, gets a mail.
		assertEquals(List.of("member@example.org"), recipients(1), "the steps are ordered: only the first step's signer is invited");
		assertEquals("Invitation to sign: contract.pdf", smtp.getReceivedMessages()[0].getSubject());
		// Each step of the portfolio has taken its signer over from the template, in template
		// order.
		assertEquals(List.of("member", "second"), List.of(new StepSignerLoader(context, null).findByStep(step(portfolio, 0).getId(), portfolio.getId(), connection)
			.get(0).getUsername(), new StepSignerLoader(context, null).findByStep(step(portfolio, 1).getId(), portfolio.getId(), connection).get(0).getUsername()));

		// the portfolio in the lists and its status view with the link to the signer's editor
		assertTrue(service(8).loadPortfolioMapFiltered(8L, true, null).containsKey(String.valueOf(portfolio.getId())));
		// Only the signer whose turn it is counts the portfolio as pending.
		assertEquals(List.of(1L, 0L), List.of(service(8).countPendingPortfolios(8L), service(10).countPendingPortfolios(10L)),
			"the dashboard's pending count: the first signer's turn, not yet the second's");
		Map<String, Object> status = as(7, Map.of()).getPortfolioStatus(portfolio.getId(), context, connection);
		assertEquals(Boolean.FALSE, status.get("isended"));
		// The status link points to the signer editor for this portfolio and its first step.
		assertTrue(String.valueOf(status.get("workflowstepurl")).endsWith("/ui/SignatureEditor/Portfolio/" + portfolio.getId() + "/WorkflowStep/" + step(portfolio, 0).getId()));
	}

	@Test
	void aPortfolioFromAPresetTakesTheStepsAndSignersOfTheRequest() throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			// A preset with short name "quick" for org 1. The portfolio created below with preset
			// id 1 takes over that short name.
			s.execute("INSERT INTO WorkflowPreset (orgId, name, shortName, actionId) VALUES (1, 'Quick check', 'quick', 1)");
		}
		Map<String, Object> signer = new HashMap<>(Map.of("name", "second", "signer_type", "user"));
		Map<String, Object> step = new HashMap<>(Map.of("action", 2, "signers", List.of(signer)));
		// The maps are mutable and shared with the page, so the loop below can change the step's
		// action in place before each start attempt.
		Map<String, Object> body = new HashMap<>(Map.of("portfolioname", "Offer", "isordered", "true", "steps", List.of(step)));
		BuilderPage page = as(7, body);
		WorkflPortfolio portfolio = page.createPortfolio("Offer", 1L, null, 7L, 1L, context, connection);
		assertEquals("quick", portfolio.getWorkflowShortName());
		welroren.workflow.bo.WorkflDocument document = new welroren.workflow.bo.WorkflDocument();
		document.setPortfolioId(portfolio.getId());
		document.setFileName("offer.pdf");
		document.setName("offer.pdf");
		document.setContent(BuilderPage.pdf());
		new WorkflDocumentDao2(context, null).insert(document, connection);
		connection.commit();
		for (int action : new int[] { 2, 17, 18 })
		{
			step.put("action", action);
			// Actions 2, 17 and 18 need the signing licence and fail with error code 493.
			assertEquals(493, assertThrows(PortalException.class, () -> page.startAdhocWorkflow(portfolio.getId(), null, 1L, false, context, connection))
				.getErrorCode(), "signatures of the portal (local and remote) need the signing licence, which the server has not: " + action);
			// The failed start is rolled back before the next action is tried.
			connection.rollback();
		}

		// Action 1 needs no signing licence and starts.
		step.put("action", 1);
		page.startAdhocWorkflow(portfolio.getId(), null, 1L, false, context, connection);
		page.startPortfolio(portfolio.getId(), null, null, context, connection);
		connection.commit();
		assertEquals(List.of("second@example.org"), recipients(1), "the signer of the request's step is invited to check the documents");
	}

	@Test
	void aSignedStepStartsTheNextAndTheLastFinishesThePortfolioWithItsClosure() throws Exception
	{
		WorkflPortfolio portfolio = startFromTemplate();
		// Consumes the first invitation, so the next count is 2.
		recipients(1);
		sign(8, portfolio, 0);
		assertEquals(List.of("member@example.org", "second@example.org"), recipients(2), "the next step's signer is invited");
		// After the first signature, the portfolio's current step is the second one.
		assertEquals(step(portfolio, 1).getId(), load(portfolio).getCurrentStepId());

		sign(10, portfolio, 1);
		WorkflPortfolio finished = load(portfolio);
		assertEquals(3, finished.getStatus());
		assertEquals(PortfolioTypeUtils.STATE_FINISHED, finished.getPortfolioState());
		// The finish sends mails to the closure address and to the starter, since the seed sets
		// informStarterOnFinish, which brings the total to 4.
		assertTrue(recipients(4).containsAll(List.of("archive@example.org", "starter@example.org")), "closure and starter are told of the end");

		// the starter downloads the complete protocol of the finished portfolio
		BuilderPage page = as(7, new HashMap<>(Map.of("DownloadProtocol", "true")));
		// The request body's DownloadProtocol flag makes the page offer the complete protocol
		// under "download-protocol".
		DocumentContent protocol = (DocumentContent) page.prepareDownloads(finished, null, context, connection, Boolean.TRUE).get("download-protocol");
		assertTrue(protocol.getName().endsWith("_protocol_complete.pdf"));
		assertTrue(StringUtils.isPdf(protocol.getContent()));
		// The outsider, user 9, is refused with 403.
		assertEquals(403, assertThrows(PortalException.class, () -> as(9, new HashMap<>(Map.of("DownloadProtocol", "true")))
			.prepareDownloads(finished, null, context, connection, Boolean.TRUE)).getErrorCode(), "not for users without a part in it");
	}

	@Test
	void aStepIsDelegatedAndOnlyItsSignerMayDelegateIt() throws Exception
	{
		WorkflPortfolio portfolio = startFromTemplate();
		recipients(1);
		Long first = step(portfolio, 0).getId();
		Map<String, Object> delegate = new HashMap<>(Map.of("signer_type", "external", "name", "dora@example.org", "emailaddress", "dora@example.org"));

		// Only a signer of the step may delegate it: the outsider is in no step and second is in
		// another step, and both get 403.
		assertEquals(403, assertThrows(PortalException.class, () -> as(9, Map.of()).addDelegate(portfolio.getId(), first, delegate, context, connection))
			.getErrorCode(), "the outsider signs in no step");
		assertEquals(403, assertThrows(PortalException.class, () -> as(10, Map.of()).addDelegate(portfolio.getId(), first, delegate, context, connection))
			.getErrorCode(), "the second signer signs in another step");

		as(8, Map.of()).addDelegate(portfolio.getId(), first, delegate, context, connection);
		connection.commit();
		// Mail 0 is the first invitation. The next two are the delegate's invitation and the
		// delegating signer's notice, sorted because their order is not fixed.
		assertEquals(List.of("dora@example.org", "member@example.org"), recipients(3).subList(1, 3).stream().sorted().toList(),
			"the delegate is invited, the delegating signer told");
		List<welroren.workflow.bo.WflPfStepSigner> signers = new StepSignerLoader(context, null).findByStep(first, portfolio.getId(), connection);
		assertTrue(signers.stream().anyMatch(s -> "dora@example.org".equals(s.getEmailAddress()) && Boolean.TRUE.equals(s.isDelegate())));
		// The delegation is logged in history with status 26, with a message that starts with the
		// delegating user name followed by " -> ".
		try (Statement s = connection.createStatement(); ResultSet r = s.executeQuery("SELECT statusMsg FROM WorkflowHistory WHERE status = 26"))
		{
			assertTrue(r.next());
			assertTrue(r.getString(1).startsWith("member -> "), r.getString(1));
		}
		Map<String, Object> second = new HashMap<>(Map.of("signer_type", "external", "name", "eve@example.org", "emailaddress", "eve@example.org"));
		// Without a licence only one external user is allowed, so delegating to a second external
		// address fails.
		assertTrue(assertThrows(PortalException.class, () -> as(10, Map.of()).addDelegate(portfolio.getId(), step(portfolio, 1).getId(), second, context, connection))
			.getMessage().contains("Maximum number of allowed external users"), "no licence is installed: a second external user is refused");
	}

	@Test
	void aRejectionEndsThePortfolioAndItsClosureIsCalled() throws Exception
	{
		WorkflPortfolio portfolio = startFromTemplate();
		recipients(1);
		// recordHistory hands the tasks to run after commit to this list. They are called only
		// after the commit below.
		List<java.util.concurrent.Callable<Void>> afterCommit = new ArrayList<>();
		WorkflowPortfolioDao service = service(8);
		// Status 4 with a reason given by member rejects the first step.
		service.recordHistory(service.getPortfolio(portfolio.getId()), step(portfolio, 0), PortfolioStatus.withReason(4, "Wrong amount", "member"),
			afterCommit::add);
		connection.commit();
		for (java.util.concurrent.Callable<Void> task : afterCommit)
		{
			task.call();
		}
		assertEquals(PortfolioTypeUtils.STATE_CANCELED, load(portfolio).getPortfolioState());
		// The seeded closure has sendWhenRejected set, so it gets a mail on rejection too.
		assertTrue(recipients(2).contains("archive@example.org"), "the closure is called on rejection as it asks");
	}

	@Test
	void aRefusedPortfolioIsCopiedWithItsStepsSignersAndDocuments() throws Exception
	{
		WorkflPortfolio portfolio = startFromTemplate();
		BuilderPage page = as(7, new LinkedHashMap<>());
		try (Statement s = connection.createStatement())
		{
			// A refusal row by member for the first step.
			s.execute("INSERT INTO WorkflPfRefuse (portfolioId, documentId, stepId, userIdId) VALUES (" + portfolio.getId() + ", 1, " + step(portfolio, 0).getId() + ", 8)");
		}
		WorkflPortfolio copy = page.clonePortfolio(page.loadPortfolio(portfolio.getId(), context, connection), false, context, connection);
		connection.commit();
		assertNotEquals(portfolio.getId(), copy.getId());
		assertEquals(2, new PortfolioStepBo(context, null).getSteps(copy.getId(), connection).size());
		assertEquals(1, new WorkflDocumentDao2(context, null).findByPortfolio(copy.getId(), false, connection).size());
		assertEquals(List.of("member", "second"), new StepSignerLoader(context, null).findByPortfolio(copy.getId(), connection).stream()
			.map(welroren.workflow.bo.WflPfStepSigner::getUsername).sorted().toList());
		// The refusal now belongs to the copy and no longer to the original portfolio.
		assertEquals(copy.getId(), new RefusalBo(context, null).findRefusal(null, null, null, null, 8L, connection).getPortfolioId(), "the refusal goes with the copy");
	}

	@Test
	void aStartIsRefusedWhenADocumentFileIsGone() throws Exception
	{
		BuilderPage page = as(7, new LinkedHashMap<>());
		// A portfolio with no preset, whose document points to a storage path where no file is
		// ever written.
		WorkflPortfolio portfolio = page.createPortfolio("Contract", null, null, 7L, 1L, context, connection);
		welroren.workflow.bo.WorkflDocument document = new welroren.workflow.bo.WorkflDocument();
		document.setPortfolioId(portfolio.getId());
		document.setFileName("gone.pdf");
		document.setStoragePath(dataDirectory.resolve("storage/gone.pdf").toString());
		new WorkflDocumentDao2(context, null).insert(document, connection);
		page.createPortfolioFromTemplate(3L, portfolio.getId(), null, null, new SignerNameState(false, null, "Sam Starter"), context, connection);
		// A container factory is set only for the start and reset in finally, so that it does not
		// leak into other tests.
		ContextHolder.setContainerFactory(new PortalContainerFactory(context, null));
		try
		{
			// The start fails with error code 492 because the document's file is missing.
			assertEquals(492, assertThrows(PortalException.class, () -> page.startPortfolio(portfolio.getId(), null, null, context, connection)).getErrorCode());
		}
		finally
		{
			ContextHolder.setContainerFactory(null);
		}
	}
}
