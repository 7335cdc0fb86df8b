/*
 * Exercises the workflow persistence beans against a database that BeanTestServer starts in a
 * JUnit temporary directory, with a connection opened before each test and closed after it. Each
 * test builds beans through the small static factories at the bottom and inserts them through a
 * DAO or BO constructed with two null arguments. It then reads them back by portfolio, step, state
 * or pattern and checks ordering, filtering and derived values. The last test uses no connection
 * and checks bean equality and required-field validation.
 */
package welroren.workflow.bo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BeanTestServer;
import welroren.secsignersigg.ClosureCaller;
import welroren.secsignersigg.PortfolioNameBo;
import welroren.secsignersigg.PortfolioStepBo;
import welroren.secsignersigg.QueryException;
import welroren.secsignersigg.StepRequirementDao;
import welroren.secsignersigg.StepSignerLoader;
import welroren.secsignersigg.WorkflDocumentDao2;
import welroren.secsignersigg.WorkflowConfDao;
import welroren.secsignersigg.WorkflowSettingsDao2;

class WorkflowBeansTest
{
	/**
	 * JUnit creates and removes this directory for each test; it hosts the database and also holds
	 * the file that the document test keeps outside the row.
	 */
	@TempDir
	Path dir;
	/**
	 * Set anew by start for each test and closed by close; every bean call below takes it as an
	 * explicit argument.
	 */
	Connection c;

	@BeforeEach
	void start() throws Exception
	{
		c = BeanTestServer.start(dir);
	}

	@AfterEach
	void close() throws Exception
	{
		c.close();
	}

	@Test
	void portfolioIsStoredLockedAndUnlocked() throws Exception
	{
		PortfolioNameBo portfolios = new PortfolioNameBo(null, null);
		WorkflPortfolio p = PortfolioNameBo.newPortfolio("Contract", 7L, 3L);
		// A note of exactly 4000 characters must survive the round trip, while 4001 characters
		// further down must be rejected, so 4000 is the accepted limit.
		p.setNote("n".repeat(4000));
		p.setStartDate(new Date(1000));
		p.setOrdered(Boolean.TRUE);
		portfolios.insert(p, c);

		WorkflPortfolio read = portfolios.findById(p.getId(), c);
		assertEquals("Contract", read.getName());
		assertEquals(4000, read.getNote().length());
		assertEquals(1000, read.getStartDate().getTime());
		// A freshly inserted portfolio should read back as a draft, with a creation date and the
		// same transaction id that the insert set on p.
		assertTrue(PortfolioNameBo.isDraft(read));
		assertNotNull(read.getDateCreated());
		assertEquals(p.getTransactionId(), read.getTransactionId());
		assertEquals(1, portfolios.countByName("Contract", 3L, c));

		// the lock only takes an unlocked portfolio (status 6)
		WorkflPortfolio lock = new WorkflPortfolio();
		lock.setStatus(7);
		lock.setLockedBy(7L);
		WorkflPortfolio where = new WorkflPortfolio();
		where.setId(p.getId());
		where.setStatus(6);
		// update(values, where) returns the number of rows changed; this first attempt changes
		// none because the new portfolio does not yet have status 6.
		assertEquals(0, portfolios.update(lock, where, c));
		WorkflPortfolio unlocked = new WorkflPortfolio();
		unlocked.setStatus(6);
		where.setStatus(null);
		portfolios.update(unlocked, where, c);
		where.setStatus(6);
		// Now id plus status 6 matches, so exactly one row gets status 7 and lockedBy 7, which
		// isLocked then reports.
		assertEquals(1, portfolios.update(lock, where, c));
		assertTrue(PortfolioNameBo.isLocked(portfolios.findById(p.getId(), c)));

		WorkflPortfolio tooLong = PortfolioNameBo.newPortfolio("x", 7L, 3L);
		tooLong.setNote("n".repeat(4001));
		// The test only checks that the failure message names the offending column.
		QueryException e = assertThrows(QueryException.class, () -> portfolios.insert(tooLong, c));
		assertTrue(e.getMessage().contains("note"));
	}

	@Test
	void stepsAndSignersAreFoundByPortfolioStepAndState() throws Exception
	{
		PortfolioStepBo steps = new PortfolioStepBo(null, null);
		// Steps are inserted out of order (2 before 1) and a third belongs to portfolio 12, so
		// getSteps must sort by step order and filter by portfolio, giving first then second.
		WorkflPfStep second = step(11L, 2L);
		WorkflPfStep first = step(11L, 1L);
		steps.insert(second, c);
		steps.insert(first, c);
		steps.insert(step(12L, 1L), c);
		assertEquals(List.of(first.getId(), second.getId()), steps.getSteps(11L, c).stream().map(WorkflPfStep::getId).collect(Collectors.toList()));
		assertEquals(first.getId(), steps.getStartStep(11L, c).getId());
		// The result is keyed by portfolio id; portfolio 11 has two steps.
		assertEquals(2, steps.findStepIdsByPortfolioIds(Set.of(11L, 12L), c).get(11L).size());

		StepSignerLoader signers = new StepSignerLoader(null, null);
		// Signer types 1, 3 and 4 are the test's three kinds: type 1 is expected from
		// findInternalSigners and type 4 from findPlaceholders, and the second step gets two
		// signers, which findByStep returns.
		WflPfStepSigner user = signer(11L, first.getId(), 1L, "alice");
		WflPfStepSigner external = signer(11L, second.getId(), 3L, "bob@example.com");
		WflPfStepSigner placeholder = signer(11L, second.getId(), 4L, "tbd");
		for (WflPfStepSigner s : List.of(user, external, placeholder))
		{
			signers.insert(s, c);
		}
		assertEquals(2, signers.findByStep(second.getId(), 11L, c).size());
		assertEquals("alice", signers.findInternalSigners(11L, c).get(0).getUsername());
		assertEquals("tbd", signers.findPlaceholders(11L, c).get(0).getUsername());
		// Nothing counts as processed until markProcessed completes the first step for user 7;
		// after that its signer appears and the step records completedById 7.
		assertTrue(signers.findProcessed(11L, c).isEmpty());
		steps.markProcessed(first.getId(), 7L, c);
		assertEquals("alice", StepSignerLoader.signerNames(signers.findProcessed(11L, c)));
		assertEquals(7L, steps.findById(first.getId(), c).getCompletedById());
	}

	@Test
	void documentContentComesFromTheRowOrTheStorageFile() throws Exception
	{
		WorkflDocumentDao2 documents = new WorkflDocumentDao2(null, null);
		// The inline document keeps its bytes in the row with index 1; the stored one has index 0,
		// no content, and a path to a 4-byte file in the temp directory.
		WorkflDocument inline = document(21L, 1, new byte[] { 1, 2, 3 });
		Path file = Files.write(dir.resolve("doc.pdf"), new byte[] { 9, 8, 7, 6 });
		WorkflDocument stored = document(21L, 0, null);
		stored.setStoragePath(file.toString());
		stored.setUserSignedData(new byte[] { 5 });
		documents.insert(inline, c);
		documents.insert(stored, c);

		List<WorkflDocument> all = documents.findByPortfolio(21L, false, c);
		// The expected order, stored before inline, matches their indexes 0 and 1 rather than the
		// order of insertion.
		assertEquals(List.of(stored.getId(), inline.getId()), all.stream().map(WorkflDocument::getId).collect(Collectors.toList()));
		assertArrayEquals(new byte[] { 1, 2, 3 }, all.get(1).getContent());
		// With a limit of 2, readBytes returns the first two bytes of the file, 9 and 8.
		assertArrayEquals(new byte[] { 9, 8 }, WorkflDocumentDao2.readBytes(all.get(0), 2));
		// With the flag set to true, only the stored document is expected; it is the one with a
		// storage path and user-signed data.
		assertEquals(List.of(stored.getId()), documents.findByPortfolio(21L, true, c).stream().map(WorkflDocument::getId).collect(Collectors.toList()));
		assertEquals(2, documents.countDocuments(21L, c));
	}

	@Test
	void configMergesColumnsAndSettings() throws Exception
	{
		WorkflowConfDao confs = new WorkflowConfDao(null, null);
		// createDefault gives org 5 a configuration, and two of its columns are overridden before
		// the insert.
		WorkflowConf conf = WorkflowConfDao.createDefault(5L);
		conf.setMaxSignerReminders(3);
		conf.setRemoteSignaturesAllowed(Boolean.FALSE);
		confs.insert(conf, c);
		WorkflowSettingsDao2 settings = new WorkflowSettingsDao2(null, null);
		WorkflowSettings setting = new WorkflowSettings();
		setting.setOrgId(5L);
		setting.setName("forbidsamesigner_seal");
		setting.setValue("true");
		settings.insert(setting, c);

		WorkflowConf pattern = new WorkflowConf();
		pattern.setOrgId(5L);
		WorkflowConf read = confs.find(pattern, c).get(0);
		// Column values and the org's name/value settings go into one map, with settings added
		// last so a setting sharing a column's name would replace it; setValues then loads the
		// merged map back into the bean.
		Map<String, String> merged = read.getColumnValues();
		WorkflowSettings settingPattern = new WorkflowSettings();
		settingPattern.setOrgId(5L);
		settings.find(settingPattern, c).forEach(s -> merged.put(s.getName(), s.getValue()));
		read.setValues(merged);

		assertEquals(3, read.getMaxSignerReminders());
		assertEquals(3, read.getIntValue("maxsignerreminders"));
		assertTrue(read.isEnabled("forbidsamesigner_seal"));
		// A setting that is absent from the table is expected to read as disabled.
		assertFalse(read.isEnabled("forbidsamesigner_advsig"));
		assertTrue(read.isActionAllowed(3));
		assertFalse(read.isActionAllowed(9));
		assertFalse(read.isMailOtpRequired());
	}

	@Test
	void closuresAndActionOptionsFollowTheOutcome() throws Exception
	{
		ClosureCaller closures = new ClosureCaller(null, null);
		// Going by the assertion messages, the second flag of findClosures marks an error and the
		// third a rejection: a finished portfolio returns both closures, a rejected one returns
		// only onReject, and an error returns none.
		WorkflPfClosure always = closure(31L, null);
		WorkflPfClosure onReject = closure(31L, Boolean.TRUE);
		closures.insert(always, c);
		closures.insert(onReject, c);
		assertEquals(2, closures.findClosures(31L, false, false, c).size(), "a finished portfolio calls all closures");
		assertEquals(List.of(onReject.getId()), closures.findClosures(31L, false, true, c).stream().map(WorkflPfClosure::getId).collect(Collectors.toList()));
		assertTrue(closures.findClosures(31L, true, false, c).isEmpty(), "no closure is sent on errors");

		StepRequirementDao requirements = new StepRequirementDao(null, null);
		// Both options belong to action 41 with type 3; the default one carries approval 5, which
		// getSigApprovalMethod should return, and normalize reduces the two to one entry.
		requirements.insert(option(41L, 3L, 2L, false), c);
		requirements.insert(option(41L, 3L, 5L, true), c);
		assertEquals(3L, requirements.getActionTypeId(41L, c));
		assertEquals(5L, requirements.getSigApprovalMethod(41L, c));
		assertEquals(1, StepRequirementDao.normalize(requirements.getActionOptions(41L, c)).size());
	}

	@Test
	void assignmentsAndRequiredValues() throws Exception
	{
		WorkflPfObserver a = new WorkflPfObserver();
		a.setPortfolioId(1L);
		a.setUserIdId(2L);
		WorkflPfObserver b = new WorkflPfObserver();
		b.setPortfolioId(1L);
		b.setUserIdId(2L);
		// Two observers with the same portfolio and user ids collapse under distinct, so equality
		// is by these values and not by identity.
		assertEquals(1, Stream.of(a, b).distinct().count());

		WflEmailHistory mail = new WflEmailHistory();
		mail.setEmailAddress("a@example.com");
		// Only the address is set, and the validation error is expected to name dateSent as the
		// missing value.
		welroren.secsignersigg.ValidationException2 e = assertThrows(welroren.secsignersigg.ValidationException2.class, mail::validate);
		assertEquals(BoErrorType.VALUE_MISSING, e.getErrorType());
		assertEquals("dateSent", e.getAttribute());
	}

	/**
	 * Each helper sets only the fields its test relies on, starting from a fresh bean.
	 */
	private static WorkflPfStep step(Long portfolioId, Long order)
	{
		WorkflPfStep step = PortfolioStepBo.newStep();
		step.setPortfolioId(portfolioId);
		step.setStepOrder(order);
		return step;
	}

	private static WflPfStepSigner signer(Long portfolioId, Long stepId, Long type, String name)
	{
		WflPfStepSigner signer = new WflPfStepSigner();
		signer.setPortfolioId(portfolioId);
		signer.setStepId(stepId);
		signer.setSignerType(type);
		signer.setUsername(name);
		return signer;
	}

	private static WorkflDocument document(Long portfolioId, int index, byte[] content)
	{
		WorkflDocument document = new WorkflDocument();
		document.setPortfolioId(portfolioId);
		document.setIndex(index);
		document.setContent(content);
		return document;
	}

	private static WorkflPfClosure closure(Long portfolioId, Boolean whenRejected)
	{
		WorkflPfClosure closure = new WorkflPfClosure();
		closure.setPortfolioId(portfolioId);
		closure.setEmailAddress("archive@example.com");
		closure.setSendWhenRejected(whenRejected);
		return closure;
	}

	/**
	 * The access type is fixed at 1 for every option; only action, type, approval and the default
	 * flag vary.
	 */
	private static WflActionOption option(Long actionId, Long type, Long approval, boolean isDefault)
	{
		WflActionOption option = new WflActionOption();
		option.setWorkflowActionId(actionId);
		option.setWflActionTypeId(type);
		option.setSigApprovalId(approval);
		option.setAccessTypeId(1L);
		option.setDfltAlternative(isDefault);
		return option;
	}
}
