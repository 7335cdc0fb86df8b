/*
 * Serves the portfolio steps of one request and the data hung on them, all read and written on the
 * injected connection. Steps are read through PortfolioStepBo in stepOrder, signer rows through
 * StepSignerLoader, document accesses through DocAccessBo, signature positions through
 * DocSigAnnotBo, and template steps and signers through TemplateRepo and WorkflStepSignerDao.
 * findStepByAction is the base that getStepByAction, loadStepForAction and
 * findStepByActionAndSigner narrow further. findCurrentStep, isSignerAllowed and isCurrentSigner
 * rest on the private isSigner check. Only createStepSigner and findStepSigner take the user from
 * the session; the other methods are given the user id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * <p>The steps of the portfolios of the current request, their signers, document accesses and
 * signature positions, and the template steps they were made from. A user is a signer of a step
 * through a signer row naming him (his user id as SecSign ID id) or one of his user groups.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class PortfolioStepServiceImpl implements PortfolioStepService
{
	/**
	 * Every read and write in this class runs on this connection, including the inserts of
	 * createStep and createStepSigner.
	 */
	@Inject
	private Connection connection;

	/**
	 * Supplies the user id and login name for createStepSigner, and the user id for
	 * findStepSigner.
	 */
	@Inject
	private ApplicationSession session;

	/**
	 * Backs getSignerInfo, whose map buildStepInfo and getStepSignerDetails merge into each
	 * signer's map.
	 */
	@Inject
	private IdProfileService idProfileService;

	/**
	 * Used only by isSignerAllowed, to fetch the workflow config of the portfolio's org.
	 */
	@Inject
	private AnnotationSettingsBuilder annotationSettingsBuilder;

	@Override
	public WorkflowStep getWorkflowStep(@NotNull Long workflowStepId) throws SQLException
	{
		// Unlike findPortfolioStep, the result is passed on without a null check.
		return DaoFactory.getDao(TemplateRepo.class).findById(workflowStepId, connection);
	}

	@Override
	public WorkflPfStep getPortfolioStep(@NotNull Long workflowId, @NotNull Long workflowStepId) throws SQLException, PortalException
	{
		WorkflPfStep pattern = new WorkflPfStep();
		pattern.setWorkflowId(workflowId);
		pattern.setWorkflowStepId(workflowStepId);
		// No order is set on the pattern, so when several portfolio steps match both ids, the one
		// returned is whichever the DAO lists first.
		List<WorkflPfStep> found = DaoFactory.getDao(PortfolioStepBo.class).find(pattern, connection);
		if (found.isEmpty())
		{
			throw new PortalException("There is no portfolio step of workflow " + workflowId + " for the template step " + workflowStepId + ".", 404);
		}
		return found.get(0);
	}

	@Override
	public WorkflPfStep findPortfolioStep(@NotNull Long portfolioStepId) throws PortalException
	{
		WorkflPfStep step;
		try
		{
			// A read failure is wrapped, so callers of this method only handle PortalException.
			step = DaoFactory.getDao(PortfolioStepBo.class).findById(portfolioStepId, connection);
		}
		catch (SQLException e)
		{
			throw new PortalException("Cannot read the portfolio step " + portfolioStepId + ": " + e.getMessage(), e);
		}
		if (step == null)
		{
			// A missing step becomes a 404, so callers such as createStep and getAccessibleStep
			// never get null from here.
			throw new PortalException("There is no portfolio step with ID '" + portfolioStepId + "'.", 404);
		}
		return step;
	}

	@Override
	public WorkflPfStep loadPortfolioStep(@NotNull Long portfolioStepId, boolean documentsAndSigners) throws SQLException, PortalException
	{
		// Throws the 404 before any signer is read.
		WorkflPfStep step = findPortfolioStep(portfolioStepId);
		if (documentsAndSigners)
		{
			// With the flag set, only the signer rows are attached, read by the step's id and its
			// portfolio id.
			step.setSigners(DaoFactory.getDao(StepSignerLoader.class).findByStep(step.getId(), step.getPortfolioId(), connection));
		}
		return step;
	}

	@Override
	public Map<String, Object> buildStepInfo(WorkflPfStep step, WorkflPortfolio portfolio, boolean incSigner, boolean incDocAccess,
			boolean incDocAnnots, boolean resolveSignerInfo, boolean mockContactPerson) throws PortalException, SQLException, ConfigException
	{
		// The "action" key carries the action type of the step's requirement, looked up in
		// StepRequirementDao, not the requirement id itself.
		Map<String, Object> info = BaseDao.toDetailMap(step);
		info.put("action", getActionType(step.getRequirementId()));
		if (incSigner)
		{
			List<Map<String, Object>> signers = new ArrayList<>();
			// getStepSigners throws ConfigException when the step's portfolio does not belong to
			// the given portfolio's org.
			for (WflPfStepSigner signer : getStepSigners(step, portfolio.getOrgId()))
			{
				// The contact phone and email are cleared on these signer objects before they are
				// mapped; the objects are not stored again here.
				if (mockContactPerson)
				{
					signer.setMobilePhoneNr(null);
					signer.setContactEmailAddress(null);
				}
				Map<String, Object> map = BaseDao.toMap(signer, true, true);
				if (resolveSignerInfo)
				{
					// Profile entries are added after the signer's own fields, so a profile key
					// that equals a field name replaces that field's value.
					map.putAll(getSignerInfo(signer));
				}
				signers.add(map);
			}
			info.put("signers", signers);
		}
		if (incDocAccess)
		{
			List<Map<String, Object>> accesses = new ArrayList<>();
			// Only the accesses of this step within this portfolio are listed.
			for (WorkflPfDocAccess access : DaoFactory.getDao(DocAccessBo.class).getDocAccesses(portfolio.getId(), step.getId(), connection))
			{
				accesses.add(BaseDao.toDetailMap(access));
			}
			info.put("docaccess", accesses);
		}
		if (incDocAnnots)
		{
			// Keys are document ids as strings (document 42 becomes "42"), kept in the order
			// getDocSigAnnotations grouped them.
			Map<String, Object> annotations = new LinkedHashMap<>();
			for (Map.Entry<Long, List<WflPfDocSigAnnot>> entry : getDocSigAnnotations(portfolio, step).entrySet())
			{
				annotations.put(String.valueOf(entry.getKey()), entry.getValue().stream().map(DocSigAnnotBo::annotationToMap).collect(Collectors.toList()));
			}
			info.put("sigannotations", annotations);
		}
		return info;
	}

	@Override
	public WorkflPfStep findStepByAction(WorkflPortfolio portfolio, Long actionId, boolean recursive) throws SQLException
	{
		// First pass: the first step in stepOrder whose requirement id equals the action id.
		List<WorkflPfStep> steps = getPortfolioSteps(portfolio.getId());
		for (WorkflPfStep step : steps)
		{
			if (Objects.equals(step.getRequirementId(), actionId))
			{
				return step;
			}
		}
		// Second pass, only when recursive: match by action type. For example, if no step requires
		// action 7 and action 7 has type 3, the first step whose requirement also has type 3 is
		// returned; each step costs one type lookup.
		Long actionType = recursive ? getActionType(actionId) : null;
		// With no type, the empty list skips the loop, so actionType.equals is never called on
		// null.
		for (WorkflPfStep step : actionType == null ? List.<WorkflPfStep>of() : steps)
		{
			if (actionType.equals(getActionType(step.getRequirementId())))
			{
				return step;
			}
		}
		return null;
	}

	/**
	 * A new signer row of the step for the user of the session.
	 *
	 * @throws ConfigException if the step does not require the action or the row cannot be stored
	 */
	@Override
	public WflPfStepSigner createStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, Long actionId) throws SQLException, ConfigException
	{
		// The step must require exactly this action; getStepSigner passes the step's own
		// requirement id, so it always passes this check.
		if (!Objects.equals(step.getRequirementId(), actionId))
		{
			throw new ConfigException("Cannot add a signer to the step " + step.getId() + " for the action " + actionId + ": the step requires the action "
				+ step.getRequirementId() + ".");
		}
		WflPfStepSigner signer = new WflPfStepSigner();
		signer.setPortfolioId(portfolio.getId());
		signer.setStepId(step.getId());
		// The row names the session user by user id, with signer type 1, must-sign and active set.
		signer.setSecSignIdId(session.getUserIdId());
		signer.setUsername(session.getLoggedInUserName());
		signer.setSignerType(1L);
		signer.setMustSign(Boolean.TRUE);
		signer.setActive(Boolean.TRUE);
		try
		{
			// A storage failure surfaces as ConfigException, as the javadoc states.
			DaoFactory.getDao(StepSignerLoader.class).insert(signer, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot store the signer of step " + step.getId() + ": " + e.getMessage(), e);
		}
		return signer;
	}

	/**
	 * A new step of a portfolio whose signers join as it runs (see
	 * {@link PortfolioNameBo#hasDynamicSteps}) for the user: a copy of the portfolio's current step
	 * (its action and settings), not yet done, with the user as its signer; a blocked step and its
	 * signer are not active.
	 *
	 * @throws PortalException (409) if the portfolio has no current step
	 */
	@Override
	public WorkflPfStep createStep(WorkflPortfolio portfolio, Long userIdId, boolean blocked) throws SQLException, ConfigException, PortalException
	{
		// Without a current step there is nothing to copy, hence the 409.
		if (portfolio.getCurrentStepId() == null)
		{
			throw new PortalException("The portfolio with ID '" + portfolio.getId() + "' has no current step to add a signer's step to.", 409);
		}
		// The new step copies the current step's properties, so it keeps the same action and
		// settings.
		WorkflPfStep step = BaseDao.copyProperties(findPortfolioStep(portfolio.getCurrentStepId()), new WorkflPfStep());
		// The finished, skipped, deleted and completed-by values are reset so the copy starts
		// open.
		step.setFinished(Boolean.FALSE);
		step.setSkipped(Boolean.FALSE);
		step.setDeleted(Boolean.FALSE);
		step.setCompletedById(null);
		step.setActive(!blocked);
		WflPfStepSigner signer = new WflPfStepSigner();
		signer.setPortfolioId(portfolio.getId());
		signer.setSecSignIdId(userIdId);
		signer.setSignerType(1L);
		signer.setMustSign(Boolean.TRUE);
		signer.setActive(!blocked);
		try
		{
			// The step is stored first because the signer row needs its id; the id save returns
			// becomes both the signer's step id and the returned step's id.
			signer.setStepId(DaoFactory.getDao(PortfolioStepBo.class).save(step, connection));
			step.setId(signer.getStepId());
			DaoFactory.getDao(StepSignerLoader.class).insert(signer, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot store the step of user " + userIdId + " in portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
		}
		return step;
	}

	@Override
	public Map<String, Object> getStepDetails(WorkflPfStep pfStep, WorkflPortfolio portfolio) throws PortalException, SQLException, ConfigException
	{
		// Fixed choices: signers with profile info, document accesses, no signature positions,
		// contact data left in place.
		return buildStepInfo(pfStep, portfolio, true, true, false, true, false);
	}

	/**
	 * Whether the user is a signer of the step who may sign in the portfolio (see
	 * {@link SignerAccess}).
	 */
	@Override
	public boolean isSignerAllowed(WorkflPortfolio portfolio, Long contactPersonId, WorkflPfStep step) throws SQLException, ConfigException
	{
		try
		{
			// isSigner runs first, so the workflow config is only fetched for users who are
			// signers of the step.
			return isSigner(step, contactPersonId)
				&& ServiceLocator.getInstance().signerAccess().isSignerAllowed(portfolio, contactPersonId, annotationSettingsBuilder.getWorkflowConf(portfolio.getOrgId()));
		}
		catch (PortalException e)
		{
			// A PortalException from reading the config or from the signer access check is
			// rethrown as ConfigException.
			throw new ConfigException("Cannot read the workflow config of org " + portfolio.getOrgId() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isStepFinished(WorkflPfStep step) throws SQLException
	{
		// Reread from the database instead of trusting the passed object, so a step finished since
		// it was loaded counts as finished; a step no longer stored counts as not finished.
		WorkflPfStep stored = DaoFactory.getDao(PortfolioStepBo.class).findById(step.getId(), connection);
		return stored != null && Boolean.TRUE.equals(stored.getFinished());
	}

	@Override
	public WflPfStepSigner getStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, boolean createIfNotFound) throws ConfigException, SQLException
	{
		WflPfStepSigner signer = findStepSigner(step);
		// A row is only created when none names the session user and the caller asks for it.
		return signer == null && createIfNotFound ? createStepSigner(portfolio, step, step.getRequirementId()) : signer;
	}

	/**
	 * The signer row of the step that names the user of the session, or null.
	 */
	@Override
	public WflPfStepSigner findStepSigner(WorkflPfStep step) throws SQLException
	{
		for (WflPfStepSigner signer : DaoFactory.getDao(StepSignerLoader.class).findByStep(step.getId(), step.getPortfolioId(), connection))
		{
			// Only a direct user id match counts here; unlike isSigner, user groups are not
			// checked, and a session without user id finds nothing.
			if (session.getUserIdId() != null && session.getUserIdId().equals(signer.getSecSignIdId()))
			{
				return signer;
			}
		}
		return null;
	}

	@Override
	public List<Map<String, Object>> getStepSignerDetails(WorkflPfStep step, WorkflPortfolio portfolio) throws SQLException, ConfigException
	{
		List<Map<String, Object>> details = new ArrayList<>();
		// Unlike buildStepInfo, profile info is always merged here and contact data is never
		// cleared.
		for (WflPfStepSigner signer : getStepSigners(step, portfolio.getOrgId()))
		{
			Map<String, Object> map = BaseDao.toMap(signer, true, true);
			map.putAll(getSignerInfo(signer));
			details.add(map);
		}
		return details;
	}

	/**
	 * The signers of the step.
	 *
	 * @throws ConfigException if the step's portfolio is not one of the org
	 */
	@Override
	public List<WflPfStepSigner> getStepSigners(WorkflPfStep step, Long orgId) throws ConfigException, SQLException
	{
		WorkflPortfolio portfolio = DaoFactory.getDao(PortfolioNameBo.class).findById(step.getPortfolioId(), connection);
		// A portfolio that is missing fails the check as well as one of another org.
		if (portfolio == null || !Objects.equals(portfolio.getOrgId(), orgId))
		{
			throw new ConfigException("The portfolio step " + step.getId() + " is no step of a portfolio of org " + orgId + ".");
		}
		return DaoFactory.getDao(StepSignerLoader.class).findByStep(step.getId(), step.getPortfolioId(), connection);
	}

	/**
	 * The signature positions the step puts on the portfolio's documents, by document ID.
	 */
	@Override
	public Map<Long, List<WflPfDocSigAnnot>> getDocSigAnnotations(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException
	{
		// groupingBy with LinkedHashMap keeps each document id in the order its first annotation
		// came from the DAO.
		return DaoFactory.getDao(DocSigAnnotBo.class).getAnnotations(portfolio.getId(), step.getId(), connection).stream()
			.collect(Collectors.groupingBy(WflPfDocSigAnnot::getDocumentId, LinkedHashMap::new, Collectors.toList()));
	}

	/**
	 * The step's access that holds for all documents of the portfolio (no document named), or null.
	 */
	@Override
	public WorkflPfDocAccess getDocAccess(Long workflPortfolioId, WorkflPfStep step) throws SQLException
	{
		for (WorkflPfDocAccess access : DaoFactory.getDao(DocAccessBo.class).getDocAccesses(workflPortfolioId, step.getId(), connection))
		{
			// Returns the first access without a document id; accesses of single documents are
			// passed over.
			if (access.getDocumentId() == null)
			{
				return access;
			}
		}
		return null;
	}

	@Override
	public @NotNull List<WflPfStepSigner> findSignersByIds(Long workflPortfolioStepId, Long signerIds) throws SQLException
	{
		// Rows must match both the step id and the signer id, so the list is empty when that
		// signer is not in that step.
		WflPfStepSigner pattern = new WflPfStepSigner();
		pattern.setStepId(workflPortfolioStepId);
		pattern.setId(signerIds);
		return DaoFactory.getDao(StepSignerLoader.class).find(pattern, connection);
	}

	/**
	 * The next step gets the previous step's access to each of the documents it has none for; the
	 * documents it shows are returned.
	 */
	@Override
	public List<? extends DocumentRecord> transferStepData(WorkflPortfolio portfolio, List<? extends DocumentRecord> stepDocs, WorkflPfStep prevStep,
			WorkflPfStep nextStep) throws SQLException, ConfigException
	{
		DocAccessBo accesses = DaoFactory.getDao(DocAccessBo.class);
		List<WorkflDocument> documents = new ArrayList<>();
		for (WorkflPfDocAccess access : accesses.getDocAccesses(portfolio.getId(), prevStep.getId(), connection))
		{
			// Ids are compared through BaseConfig; an access without a document id matches only a
			// document without id, so a step-wide access is not carried over.
			if (stepDocs.stream().anyMatch(document -> Objects.equals(((BaseConfig) document).getId(), access.getDocumentId())))
			{
				// The next step gets the same visibility and signability as the previous step had
				// for that document.
				accesses.saveAccess(portfolio.getId(), nextStep.getId(), access.getDocumentId(), access.isVisible(), access.getSignable(), false, connection);
			}
		}
		for (DocumentRecord document : stepDocs)
		{
			// Only WorkflDocument entries reach the visibility filter, so other kinds of records
			// are left out of the result.
			if (document instanceof WorkflDocument)
			{
				documents.add((WorkflDocument) document);
			}
		}
		return DownloadFactory.visibleDocuments(documents, portfolio, nextStep.getId(), true, false, RequestContext.current(), connection);
	}

	@Override
	public List<Long> getStepIds(@NotNull Long workflPortfolioId) throws SQLException
	{
		// Ids come in stepOrder, as getPortfolioSteps reads them.
		return getPortfolioSteps(workflPortfolioId).stream().map(BaseConfig::getId).collect(Collectors.toList());
	}

	/**
	 * The IDs of the signers of the template step.
	 */
	@Override
	public @NotNull List<Long> getSignerIds(@NotNull Long stepId) throws SQLException
	{
		// A step object holding only the id is enough for the signer lookup.
		WorkflowStep step = new WorkflowStep();
		step.setId(stepId);
		return DaoFactory.getDao(WorkflStepSignerDao.class).getSigners(step, connection).stream().map(BaseConfig::getId).collect(Collectors.toList());
	}

	@Override
	public @NotNull Long getSignerStepId(@NotNull Long workflStepSignerId) throws SQLException
	{
		WorkflStepSigner signer = DaoFactory.getDao(WorkflStepSignerDao.class).findById(workflStepSignerId, connection);
		if (signer == null || signer.getStepId() == null)
		{
			// A missing signer, or one not in a step, throws instead of returning null, so the
			// @NotNull return holds.
			throw new SQLException("There is no template signer with ID '" + workflStepSignerId + "' in a step.");
		}
		return signer.getStepId();
	}

	@Override
	public @NotNull Map<String, Object> getSignerInfo(WorkflStepSigner signerTemplate)
	{
		return idProfileService.getSignerInfoMap(signerTemplate);
	}

	/**
	 * The step after the given one in the portfolio's order that is neither skipped nor deleted,
	 * or null for the last.
	 */
	@Override
	public WorkflPfStep getNextStep(WorkflPortfolio portfolio, WorkflPfStep step) throws SQLException
	{
		// after turns true once the given step has been seen. For steps A, B (skipped), C and the
		// given step A, B is passed over and C is returned.
		boolean after = false;
		for (WorkflPfStep candidate : getPortfolioSteps(portfolio.getId()))
		{
			if (after && !Boolean.TRUE.equals(candidate.getSkipped()) && !Boolean.TRUE.equals(candidate.getDeleted()))
			{
				return candidate;
			}
			// The flag is updated after the check, so the given step itself is never returned; a
			// step not in the list gives null.
			after = after || candidate.getId().equals(step.getId());
		}
		return null;
	}

	/**
	 * The IDs of the portfolios made from the workflow template.
	 */
	@Override
	public List<Long> getPortfolioIds(Long workflowId) throws SQLException
	{
		// Filters by workflow id only, with no org condition.
		WorkflPortfolio pattern = new WorkflPortfolio();
		pattern.setWorkflowId(workflowId);
		return DaoFactory.getDao(PortfolioNameBo.class).find(pattern, connection).stream().map(BaseConfig::getId).collect(Collectors.toList());
	}

	@Override
	public WorkflPfStep findStepByActionAndSigner(WorkflPortfolio portfolio, Long actionId, Long signerId, boolean recursive) throws SQLException
	{
		WorkflPfStep step = findStepByAction(portfolio, actionId, recursive);
		// null when no step matches the action or when the signer id is not a row of the found
		// step.
		return step == null || findSignersByIds(step.getId(), signerId).isEmpty() ? null : step;
	}

	/**
	 * As {@link #findStepByAction} of the step requiring the action itself.
	 *
	 * @throws PortalException (404) if no step requires it
	 */
	@Override
	public WorkflPfStep getStepByAction(WorkflPortfolio portfolio, Long actionId) throws SQLException, PortalException
	{
		// Non-recursive, so only a step requiring exactly this action is accepted.
		WorkflPfStep step = findStepByAction(portfolio, actionId, false);
		if (step == null)
		{
			throw new PortalException("No step of portfolio " + portfolio.getId() + " requires the action " + actionId + ".", 404);
		}
		return step;
	}

	/**
	 * As {@link #findStepByAction}, with the step's signers; null if there is no such step.
	 */
	@Override
	public WorkflPfStep loadStepForAction(WorkflPortfolio portfolio, Long actionId, boolean recure) throws SQLException, PortalException
	{
		WorkflPfStep step = findStepByAction(portfolio, actionId, recure);
		// The found step is read again by id, this time with its signer rows attached.
		return step == null ? null : loadPortfolioStep(step.getId(), true);
	}

	@Override
	public List<WorkflPfStep> getPortfolioSteps(Long portfolioId) throws SQLException
	{
		// Every step-list method in this class relies on this stepOrder ordering.
		return DaoFactory.getDao(PortfolioStepBo.class).getSteps(portfolioId, connection);
	}

	@Override
	public @NotNull List<WorkflStepSigner> getStepSignerTemplates(@NotNull WorkflowStep workflowStep) throws PortalException
	{
		try
		{
			return DaoFactory.getDao(WorkflStepSignerDao.class).getSigners(workflowStep, connection);
		}
		catch (SQLException e)
		{
			// SQL failures are rethrown as PortalException carrying the template step id.
			throw new PortalException("Cannot read the signers of template step " + workflowStep.getId() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public WorkflPfStep findCurrentStep(WorkflPortfolio portfolio, Long userIdId, boolean includeProcessed) throws SQLException
	{
		for (WorkflPfStep step : getPortfolioSteps(portfolio.getId()))
		{
			boolean processed = Boolean.TRUE.equals(step.getFinished());
			boolean open = !processed && !Boolean.TRUE.equals(step.getSkipped()) && !Boolean.TRUE.equals(step.getDeleted());
			// Only when ordered is explicitly FALSE may any open step be worked on; with TRUE or
			// null it must be the portfolio's current step. With ordered null and current step 12,
			// only step 12 counts as open.
			boolean inTurn = Boolean.FALSE.equals(portfolio.getOrdered()) || step.getId().equals(portfolio.getCurrentStepId());
			// The first step in order wins; isSigner is called last, so its queries only run for
			// candidate steps.
			if ((open && inTurn || includeProcessed && processed) && isSigner(step, userIdId))
			{
				return step;
			}
		}
		return null;
	}

	@Override
	public Long getActionType(Long requirementId) throws SQLException
	{
		// findStepByAction treats a null result as having no type to match.
		return DaoFactory.getDao(StepRequirementDao.class).getActionTypeId(requirementId, connection);
	}

	@Override
	public List<WorkflDocument> findSharedDocuments(WorkflPortfolio portfolio, List<WorkflDocument> documents, WorkflPfStep step, WorkflPfStep otherStep)
		throws SQLException
	{
		RequestContext context = RequestContext.current();
		// Intersection: documents visible to both steps, kept in the order visibleDocuments lists
		// them for the first step.
		Set<Long> others = DownloadFactory.visibleDocuments(documents, portfolio, otherStep.getId(), false, true, context, connection).stream()
			.map(BaseConfig::getId).collect(Collectors.toSet());
		return DownloadFactory.visibleDocuments(documents, portfolio, step.getId(), false, true, context, connection).stream()
			.filter(document -> others.contains(document.getId())).collect(Collectors.toList());
	}

	@Override
	public WorkflPfStep getAccessibleStep(WorkflPortfolio portfolio, Long stepId, Long userIdId, boolean managerView) throws SQLException, PortalException
	{
		if (stepId != null)
		{
			WorkflPfStep step = findPortfolioStep(stepId);
			// A step id given explicitly must belong to this portfolio, otherwise the request is
			// rejected with 400.
			if (!Objects.equals(step.getPortfolioId(), portfolio.getId()))
			{
				throw new PortalException("The step with ID '" + stepId + "' is no step of the portfolio with ID '" + portfolio.getId() + "'.", 400);
			}
			return step;
		}
		if (managerView)
		{
			// The manager view returns the portfolio's current step whoever the user is, or null
			// if it has none.
			return portfolio.getCurrentStepId() == null ? null : findPortfolioStep(portfolio.getCurrentStepId());
		}
		// Otherwise only the user's open step that is in turn counts; finished steps are not
		// looked at.
		return findCurrentStep(portfolio, userIdId, false);
	}

	@Override
	public @NotNull List<Long> getSignableDocumentIds(Long stepId) throws SQLException
	{
		WorkflPfDocAccess pattern = new WorkflPfDocAccess();
		pattern.setPfStepId(stepId);
		pattern.setSignable(Boolean.TRUE);
		// An access without a document id would add a null to the list.
		return DaoFactory.getDao(DocAccessBo.class).find(pattern, connection).stream().map(WorkflPfDocAccess::getDocumentId).collect(Collectors.toList());
	}

	@Override
	public @NotNull List<Long> getProcessedSteps(Long portfolioId) throws SQLException
	{
		// Ids of the finished steps only, in stepOrder; skipped steps that are not finished are
		// left out.
		return getPortfolioSteps(portfolioId).stream().filter(step -> Boolean.TRUE.equals(step.getFinished())).map(BaseConfig::getId)
			.collect(Collectors.toList());
	}

	@Override
	public boolean isCurrentSigner(WorkflPortfolio portfolio, Long userIdId, WorkflPfStep step) throws SQLException
	{
		// True only when the user's open, in-turn step is this one, so a finished step never
		// counts.
		WorkflPfStep current = findCurrentStep(portfolio, userIdId, false);
		return current != null && current.getId().equals(step.getId());
	}

	/**
	 * Whether a signer row of the step names the user or one of his user groups.
	 */
	private boolean isSigner(WorkflPfStep step, Long userIdId) throws SQLException
	{
		// A null user returns false before any query is made.
		if (userIdId == null)
		{
			return false;
		}
		// Group ids are read lazily, at most once, and only when a row names a group; a step whose
		// rows all name users needs no group query.
		Set<Long> groupIds = null;
		for (WflPfStepSigner signer : DaoFactory.getDao(StepSignerLoader.class).findByStep(step.getId(), step.getPortfolioId(), connection))
		{
			if (userIdId.equals(signer.getSecSignIdId()))
			{
				return true;
			}
			if (signer.getUserGroupId() != null)
			{
				groupIds = groupIds != null ? groupIds : DaoFactory.getDao(UserGroupDao2.class).findGroupIdsOfUser(userIdId, connection);
				if (groupIds.contains(signer.getUserGroupId()))
				{
					return true;
				}
			}
		}
		return false;
	}
}
