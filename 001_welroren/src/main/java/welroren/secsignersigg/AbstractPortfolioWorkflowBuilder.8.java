package welroren.secsignersigg;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowStep;

public abstract class AbstractPortfolioWorkflowBuilder extends AbstractBaseHandler {

	protected static final int[] documentStatusIds = { 6, 7 };

	/**
	 * Adds a delegate to the workflow step. Therefore a new signer is created.
	 */
	protected void addDelegate(final Long portfolioId, final Long stepId,
			final Map<String, Object> delegate,
			final RequestContext requestContext, final Connection connection)
			throws ConfigException, PortalException, SQLException {

		// Both ids are required; a missing one is rejected as a client error (400) before anything
		// is loaded.
		if (portfolioId == null || stepId == null) {
			throw new PortalException(
					"Either portfolio ID is null or the workflow step ID is null. "
							+ "Both are required to add a delegate. (portfolioId="
							+ portfolioId + ", workflowStepId=" + stepId + ").", 400);
		}

		final WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);
		final WorkflPfStep step = getPortfolioStep(stepId, requestContext, connection);

		// The step's portfolio is updated before the state check below, so this update runs even
		// when the portfolio state then rejects the delegation.
		updateStepPortfolio(portfolio, stepId, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
				true, true, requestContext, connection);

		// Delegation is only allowed while the portfolio is in one of the states listed in
		// documentStatusIds.
		checkPortfolioStateAllowed(portfolio, documentStatusIds, null);
		validateStepSigners(step, delegate, requestContext, connection);

		final Map<String, Object> signerProperties = new HashMap<String, Object>();
		signerProperties.put("signer_type", delegate.get("signer_type"));
		signerProperties.put("name", delegate.get("name"));
		signerProperties.put("emailaddress", getEmailAddress(delegate));
		signerProperties.put("title", delegate.get("title"));
		signerProperties.put("firstname", delegate.get("firstname"));
		signerProperties.put("lastname", delegate.get("lastname"));
		// The delegate's authentication phone fields are stored as the signer's mobile phone
		// fields.
		signerProperties.put("mobilephonenr", delegate.get("authphonenumber"));
		signerProperties.put("mobilephonenrcountrycode", delegate.get("authphonenumbercountrycode"));
		signerProperties.put("mobilephonenrtrailing", delegate.get("authphonenumbertrailing"));
		signerProperties.put("isdelegate", Boolean.TRUE);

		final Long contactDirGroupId = getGroupIdFromParams(new String[] { "contactdirgroupid" });
		if (contactDirGroupId != null) {
			signerProperties.put("contactdirgroupid", contactDirGroupId);
		}

		List<WorkflStepSigner> signers = new StepSignerLoader(requestContext, getDaoContext())
				.findByStep(step.getId(), portfolio.getId(), connection);

		// A step without signers cannot be delegated; this is treated as a server-side
		// inconsistency (500).
		if (CollectionUtils.isEmpty(signers)) {
			throw new PortalException("Cannot delegate user for workflow step with ID '"
					+ step.getId() + "' in portfolio with ID '" + portfolio.getId()
					+ "'. The workflow step does not have any signer.", 500);
		}

		WorkflStepSigner originalSigner = null;
		// The last non-delegate active signer in list order becomes the original signer; if none
		// matches, the first signer is used.
		for (WorkflStepSigner signer : signers) {
			if (BeanMapper.isFalse(signer.isDelegate()) && BeanMapper.isTrue(signer.isActive())) {
				originalSigner = signer;
			}
		}

		if (originalSigner == null) {
			originalSigner = signers.get(0);
		}

		final WorkflStepSigner addedSigner = createStepSigner(step, portfolioId, signerProperties,
				originalSigner, requestContext, connection);

		// The step cache for this portfolio and step is invalidated right after the new signer is
		// written, so later reads see it.
		ServiceLocator.getInstance().getStepCache().invalidate(portfolioId, step.getId(),
				getConfigKey());

		if (addedSigner instanceof WflPfStepSigner) {
			final WorkflowConf conf = getWorkflowConf(getConfigKey(), requestContext, connection);
			// Address signer configuration takes precedence; group signer configuration is applied
			// only when address signers are disabled.
			if (conf.isAddressSignerEnabled()) {
				applyAddressSignerConfig((WflPfStepSigner) addedSigner, portfolioId, requestContext, connection);
			} else if (conf.isGroupSignerEnabled()) {
				applyGroupSignerConfig((WflPfStepSigner) addedSigner, portfolioId, requestContext, connection);
			}
		}

		final StepSignerPair stepSignerPair = new StepSignerPair();
		// Both signers are cast to the portfolio signer type here, which fails at run time if
		// either is of another signer type.
		stepSignerPair.setOriginalSigner((WflPfStepSigner) originalSigner);
		stepSignerPair.setNewSigner((WflPfStepSigner) addedSigner);

		recordHistory(portfolio, step, stepSignerPair, PortfolioStatus.fromCode(26), null);

		final List notifications = new ArrayList<>();
		// With an enforced step order, notifications go out only when the delegated step is the
		// portfolio's current step; otherwise they are always sent.
		if (BeanMapper.isTrue(portfolio.getOrdered())) {
			// notify only if the delegated step is the current step
			if (portfolio.getCurrentStepId().equals(stepId)) {
				notifications.add(new WorkflowSignerNotification(addedSigner, portfolio));
				notifications.add(new WorkflowSignerPairNotification(originalSigner, portfolio,
						stepSignerPair));
			}
		} else {
			notifications.add(new WorkflowSignerNotification(addedSigner, portfolio));
			notifications.add(new WorkflowSignerPairNotification(originalSigner, portfolio,
					stepSignerPair));
		}

		sendNotifications(notifications, requestContext, connection);
	}

	/**
	 * Add a new workflow step before currently running step. The created new
	 * step will be an 'viewandcheck' action.
	 * 
	 * @return the step id of the new inserted step
	 */
	protected Long insertCheckStep(final Long portfolioId, final Long stepId,
			final DelegationInfo delegateInfo, final RequestContext requestContext,
			final Connection connection) throws PortalException {

		try {
			final WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);
			final WorkflPfStep step = getPortfolioStep(stepId, requestContext, connection);

			final Map<Long, Long> workflowActionId2stepId = new HashMap<Long, Long>();
			final List<WorkflowStep> addedSteps = null;
			final List<WorkflStepSigner> addedSigner = null;

			final Long stepOrder = step.getStepOrder();

			final PortfolioStepBo portfolioStepBo = new PortfolioStepBo(requestContext, getDaoContext());
			// Step state is cleared from the current step's order on, because the check step takes
			// the place before the running step.
			portfolioStepBo.clearStepState(portfolioId, stepOrder, connection);

			// The new step is resolved as a view-and-check action derived from the current step's
			// action.
			final Long workflowStepId = new StepIdResolver(requestContext, getDaoContext()).resolveStepId(step.getRequirementId(), null, WorkflActionType.Type.VIEW_AND_CHECK.getId(), null, connection);

			workflowActionId2stepId.put(step.getRequirementId(), workflowStepId);

			final WflPfStepSigner wflStepSignerTemplate = new WflPfStepSigner();
			final WflPfStepSigner wflStepSignerNew = new WflPfStepSigner();
			final WorkflPfStep checkWorkflowStep = copyStep(portfolio, portfolio, step, workflowActionId2stepId, addedSteps,
					addedSigner, false, true, null,
					workflStepSigner -> {
						// modify signer for own use
						final Long workflSigStepId = workflStepSigner.getStepId();
						// The copied signer is first replaced by the empty template, keeping only
						// its step id, so no data of the original signer survives into the check
						// step.
						BaseDao.copyProperties(workflStepSigner, wflStepSignerTemplate);
						workflStepSigner.setStepId(workflSigStepId);

						workflStepSigner.setMobilePhoneNr(delegateInfo.getPhone());
						// The email address field is filled with the delegate's phone value,
						// matching the other insert method.
						workflStepSigner.setEmailAddress(delegateInfo.getPhone());
						workflStepSigner.setEmailAddress(delegateInfo.getEmail());
						workflStepSigner.setFirstName(delegateInfo.getFirstName());
						workflStepSigner.setLastName(delegateInfo.getLastName());

						if (StringUtils.hasText(delegateInfo.getPosition())) {
							workflStepSigner.setMobilePhoneNr(delegateInfo.getPosition());
						}

						// A department and company pair overrides any position value written to
						// the mobile phone number just above.
						if (StringUtils.hasText(delegateInfo.getDepartment()) && StringUtils.hasText(delegateInfo.getCompany())) {
							workflStepSigner.setMobilePhoneNr(PhoneNumberBuilder.build(delegateInfo.getDepartment(), delegateInfo.getCompany()).toNumber());
						}

						if (SignerRoles.isExternalSigner(workflStepSigner)) {
							workflStepSigner.setSession(SecSignerSession.current());
						}

						// The finished signer is copied out of the lambda so it can be used for
						// history and the notification mail after copyStep returns.
						BaseDao.copyProperties(workflStepSigner, wflStepSignerNew); // needed for notification mail
					}, requestContext, connection);

			final StepSignerHolder stepSignerDelegated = new StepSignerHolder();
			stepSignerDelegated.setStep(checkWorkflowStep);
			stepSignerDelegated.setSigner(wflStepSignerNew);

			recordHistory(portfolio, step, stepSignerDelegated, PortfolioStatus.fromPortfolio(portfolio, 29, "82040322"), null);

			final List notifications = new ArrayList<>();

			notifications.add(new WorkflowSignerNotification(wflStepSignerNew, portfolio));
			// The template passed here is the state after the first copy in the lambda; it is
			// never filled with the original signer, so the pair notification carries its content
			// as it stands.
			notifications.add(new WorkflowSignerPairNotification(wflStepSignerTemplate, portfolio, null));

			sendNotifications(notifications, requestContext, connection);

			final PortfolioNameBo nameBo = new PortfolioNameBo(requestContext, getDaoContext());
			nameBo.updateStepName(portfolioId, checkWorkflowStep.getId(), connection);

			return checkWorkflowStep.getId();

		} catch (SQLException | PortalException | QueryException | ConfigException e) {
			throw new PortalException("Error while inserting new check step before current step. Reason: "
					+ e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Add a new workflow step after the currently running step by copying the
	 * running workflow step with an replaced signer.
	 */
	protected void insertStepAfterCurrent(final Long portfolioId, final Long stepId, final DelegationInfo delegateInfo, final RequestContext requestContext, final Connection connection) throws PortalException {

		try {
			final WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);
			final WorkflPfStep step = getPortfolioStep(stepId, requestContext, connection);

			final Map<Long, Long> workflowActionId2stepId = mapStepIds(portfolio, requestContext, connection);
			final List<WorkflowStep> addedWorkflowSteps = null;
			final List<WorkflStepSigner> addedSigner = null;

			final WflPfStepSigner wflSignerNew = new WflPfStepSigner();
			final Consumer<WflPfStepSigner> stepSignerUpdater = workflStepSigner -> {
				workflStepSigner.setMobilePhoneNr(delegateInfo.getPhone());
				workflStepSigner.setEmailAddress(delegateInfo.getPhone());
				workflStepSigner.setEmailAddress(delegateInfo.getEmail());
				workflStepSigner.setFirstName(delegateInfo.getFirstName());
				workflStepSigner.setLastName(delegateInfo.getLastName());

				if (StringUtils.hasText(delegateInfo.getPosition())) {
					workflStepSigner.setMobilePhoneNr(delegateInfo.getPosition());
				}

				if (StringUtils.hasText(delegateInfo.getDepartment()) && StringUtils.hasText(delegateInfo.getCompany())) {
					workflStepSigner.setMobilePhoneNr(PhoneNumberBuilder.build(delegateInfo.getDepartment(), delegateInfo.getCompany()).toNumber());
				}

				if (SignerRoles.isExternalSigner(workflStepSigner)) {
					workflStepSigner.setSession(SecSignerSession.current());
				}

				BaseDao.copyProperties(workflStepSigner, wflSignerNew); // needed for notification mail
			};

			// The new step takes the order directly after the current one; state from that order
			// on is cleared before the copy.
			final Long workflowStepOrder = step.getStepOrder() + 1l;
			final PortfolioStepBo portfolioStepBo = new PortfolioStepBo(requestContext, getDaoContext());
			portfolioStepBo.clearStepState(portfolioId, workflowStepOrder, connection);

			final Consumer<WorkflPfStep> stepUpdater = workflPfStep -> workflPfStep.setStepOrder(workflowStepOrder);
			// Whether the delegation also reaches the second signer is passed through from the
			// delegation info.
			final WorkflPfStep workflStepNew = copyStep(portfolio, portfolio, step, workflowActionId2stepId, addedWorkflowSteps,
					addedSigner, false, delegateInfo.isDelegateAlsoToSecondSigner(), stepUpdater, stepSignerUpdater, requestContext, connection);

			final StepSignerHolder stepSignerHolder = new StepSignerHolder();
			stepSignerHolder.setStep(workflStepNew);
			stepSignerHolder.setSigner(wflSignerNew);

			recordHistory(portfolio, step, stepSignerHolder, PortfolioStatus.fromPortfolio(portfolio, 29, "82040325"), null);

			final WorkflowConf conf = getWorkflowConf(getPortalConfigKey(), requestContext, connection);
			// Signers are informed right away unless configuration defers signer notification.
			if (!conf.isNotifySignersDelayed()) {
				informStepSigners(portfolio, step, false, requestContext, connection);
			}

		} catch (SQLException | PortalException | QueryException | ConfigException e) {
			throw new PortalException("Error while inserting new step after current step. Reason: "
					+ e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Prepares the portfolio with the given ID for the given workflow.<br>
	 * 
	 * Copies the workflow steps and their signers, the workflow closures and
	 * the document templates into the portfolio.
	 */
	@SuppressWarnings("unchecked")
	protected void prepareWorkflowAndPortfolio(final Long workflowId,
			@NotNull final Long portfolioId, final Long contextId, final Long presetId,
			List<WorkflowStep> workflowSteps, final List<Map<String, Object>> stepSignaturePositions,
			List<Map<String, Object>> autoPlacements, final Map<String, Object> paramMap,
			final SignerNameState nameState, final RequestContext requestContext,
			final Connection connection) throws ConfigException, SQLException, PortalException {
		// The portfolio id is mandatory; a null id fails immediately with this message.
		Objects.requireNonNull(portfolioId, "Cannot prepare Workflow and Portfolio. Given portfolioID must not be null.");

		final TemplateDocumentService templateDocService = ServiceLocator.getInstance().getTemplateDocumentService();
		final Workflow workflow = getWorkflow(workflowId, requestContext, connection);
		final WorkflowConf conf = getWorkflowConf(getConfigKey(), requestContext, connection);

		// When no steps are passed in, the workflow's stored steps are used; an empty result
		// aborts the start.
		if (null == workflowSteps || workflowSteps.isEmpty()) {
			workflowSteps = new TemplateRepo(requestContext, getDaoContext()).findSteps(workflowId, connection);
		}

		if (CollectionUtils.isEmpty(workflowSteps)) {
			throw new PortalException("Workflow does not have any steps.", 500);
		}

		final WorkflPortfolio newWorkflowPortfolio = getPortfolio(portfolioId, requestContext, connection);

		// fill portfolio document form
		final boolean regenerateAnnotation = true; // re-generate
		final Map<String, Object> filledForms = ParamUtils.getNestedMap(paramMap, new String[] { "filledForms" });

		final DocumentTemplateFiller filler = ServiceLocator.getInstance().getDocumentTemplateFiller();
		// Annotations are regenerated while filling the portfolio forms; the same flag is reused
		// for signature positions later.
		filler.fill(newWorkflowPortfolio, false, false, false, regenerateAnnotation,
				filler.buildFormData(filledForms), getAccessMode(), null);

		applyPortfolioRedirectSettings(portfolioId, requestContext, connection);

		/*
		 * Store the custom email pattern, if given.
		 */
		if (ParamUtils.containsKey(paramMap, (Object) "customemailpattern")) {
			final String emailPattern = ParamUtils.getNestedMap(paramMap, new String[] { "customemailpattern" });
			try {
				new EmailPatternDao(requestContext, getDaoContext()).save(emailPattern, portfolioId, connection);
			} catch (QueryException | ConfigException | SQLException e) {
				throw new PortalException("Failed to add the provided custom email pattern into the database!", 500, e);
			}
		}

		final List workflowDocumentTemplates;
		try {
			workflowDocumentTemplates = templateDocService.getTemplatesForWorkflow(workflow);
		} catch (SQLException | PortalException | RepositoryException e) {
			throw new PortalException("Error while preparing workflow and portfolio", e);
		}

		final WorkflPortfolio cloneWorkflowPortfolio = new WorkflPortfolio();
		cloneWorkflowPortfolio.setWorkflowId(workflow.getId());
		cloneWorkflowPortfolio.setOrganization(workflow.getOrganization());
		cloneWorkflowPortfolio.setTemplateName(workflow.getTemplateName());

		// The workflow's starter mail config is copied only when configuration allows it for the
		// current caller type (portal API or not); otherwise it is cleared to null on the
		// portfolio.
		final boolean useWorkflowDefinedMailSettings;
		if (AccessChecker2.isPortalApi()) {
			useWorkflowDefinedMailSettings = conf.isEnabled("signature_portal_api_overrides_wrflstarter_mail_config");
		} else {
			useWorkflowDefinedMailSettings = conf.isEnabled("workflow_starter_overrides_wrflstarter_mail_config");
		}

		if (useWorkflowDefinedMailSettings) {
			cloneWorkflowPortfolio.setStarterMailConfig(workflow.getStarterMailConfig());
		} else {
			cloneWorkflowPortfolio.setStarterMailConfig((Boolean) null);
		}

		final boolean workflowDefinedSealOnly;
		if (AccessChecker2.isPortalApi()) {
			workflowDefinedSealOnly = conf.isEnabled("signature_portal_api_overrides_seal_config");
		} else {
			workflowDefinedSealOnly = conf.isEnabled("workflow_starter_overrides_seal_config");
		}

		if (workflowDefinedSealOnly) {
			cloneWorkflowPortfolio.setSealOnly(workflow.getSealOnly());
			cloneWorkflowPortfolio.setAutoSeal(workflow.getAutoSeal());
		} else {
			cloneWorkflowPortfolio.setSealOnly((Boolean) null);
			cloneWorkflowPortfolio.setAutoSeal((Boolean) null);
		}

		cloneWorkflowPortfolio.setSignOrderConfig(workflow.getSignOrderConfig());

		// A non-empty note parameter replaces the workflow description.
		final String portfolioDescription = getParamValue(new String[] { "note" });
		if (StringUtils.hasText(portfolioDescription)) {
			cloneWorkflowPortfolio.setDescription(portfolioDescription);
		} else {
			cloneWorkflowPortfolio.setDescription(workflow.getDescription());
		}

		// the workflow was started by the system
		if (nameState != null && nameState.isSystemStart()) {
			// set system as portfolio starter
			cloneWorkflowPortfolio.setStarterUserIdId(UserIdRepository.SYSTEM_USER_ID);

			// set additionally the requester
			String name = "";
			final PersonName starter = nameState.getStarter();
			if (starter != null) {
				name = StringUtils.join(" ", new String[] { starter.getFirstName(), starter.getLastName() });
			}
			cloneWorkflowPortfolio.setStarterName(name);
		}

		final String name = getParamValue("portfoliostartername", "startedbyname");
		if (StringUtils.hasText(name)) {
			cloneWorkflowPortfolio.setStarterName(name);
		}

		// This runs after the explicit starter name parameter, so whenever a name state is given
		// the starter name ends up as "Server", even if a request name or the system requester
		// name was set above.
		if (nameState != null) {
			cloneWorkflowPortfolio.setStarterName("Server");
		}

		final String portfolioName = getParamValue("portfolioname", "workflowname");
		// A non-empty portfolio name parameter replaces the workflow name.
		if (StringUtils.hasText(portfolioName)) {
			cloneWorkflowPortfolio.setName(portfolioName);
		} else {
			cloneWorkflowPortfolio.setName(workflow.getName());
		}

		// A context id may come from the request or the workflow; if both are set they must be
		// equal, otherwise starting is refused. The found context also overrides the organization
		// copied from the workflow.
		if (contextId != null || workflow.getContextId() != null) {
			if (contextId != null && workflow.getContextId() != null && !contextId.equals(workflow.getContextId())) {
				throw new PortalException("Cannot start signature portal workflow. The given context id does not match the workflow context id.");
			} else {
				final WorkflowContext context = getContext(contextId != null ? contextId : workflow.getContextId(), requestContext, connection);
				if (context != null) {
					cloneWorkflowPortfolio.setContextId(context.getId());
					cloneWorkflowPortfolio.setOrganization(context.getOrganization());
				}
			}
		}
		// This repeats the context check for workflow-defined contexts; when the workflow has a
		// context id the lookup and assignment run a second time with the same result.
		if (workflow.getContextId() != null) {
			if (contextId != null && !contextId.equals(workflow.getContextId())) {
				throw new PortalException("Cannot start signature portal workflow. The given context id does not match the workflow context id.");
			} else {
				final WorkflowContext context = getContext(contextId != null ? contextId : workflow.getContextId(), requestContext, connection);
				if (context != null) {
					cloneWorkflowPortfolio.setContextId(context.getId());
					cloneWorkflowPortfolio.setOrganization(context.getOrganization());
				}
			}
		}
		// Presets follow the same rule as contexts: request and workflow preset ids must agree
		// when both are present, and a found preset replaces the template name taken from the
		// workflow.
		if (presetId != null || workflow.getPresetId() != null) {
			if (presetId != null && workflow.getPresetId() != null && !presetId.equals(workflow.getPresetId())) {
				throw new PortalException("Cannot start signature portal workflow. The given context id does not match the workflow context id.");
			} else {
				final WorkflowPreset preset = getPreset(presetId != null ? presetId : workflow.getPresetId(), requestContext, connection);
				if (preset != null) {
					cloneWorkflowPortfolio.setPresetId(preset.getId());
					cloneWorkflowPortfolio.setPresetOptions(preset.getOptions());
					cloneWorkflowPortfolio.setTemplateName(preset.getName());
				}
			}
		}

		final WorkflPortfolio where = new WorkflPortfolio();
		where.setId(newWorkflowPortfolio.getId());

		final PortfolioNameBo nameBo = new PortfolioNameBo(requestContext, getDaoContext());
		final long updated;
		try {
			updated = nameBo.update(cloneWorkflowPortfolio, where, connection);
		} catch (QueryException e) {
			throw wrapException("Could not update the portfolio name for portfolio with ID '" + newWorkflowPortfolio.getId() + "'", e);
		}

		// Exactly one portfolio row must change; zero or several updated rows abort the start with
		// a state error.
		if (updated != 1) {
			throw stateError("Could not update the portfolio name. Updated " + updated +
					 " instances in database with ID '" + newWorkflowPortfolio.getId() + "'.");
		}

		final WorkflPortfolio workflowPortfolio = loadPortfolio(portfolioId, false, requestContext, connection);
		markStarting(workflowPortfolio, 1);

		final WorkflDocumentDao2 documentDao = new WorkflDocumentDao2(requestContext, getDaoContext());
		final DocumentPatternDao documentPatternDao = new DocumentPatternDao(requestContext, getDaoContext());
		final WflDocSigAnnotDao wflDocSigAnnotCaller = new WflDocSigAnnotDao(requestContext, getDaoContext());
		final WorkflStepSignerDao stepSignerCaller = new WorkflStepSignerDao(requestContext, getDaoContext());

		final List<WorkflDocument> uploadedDocuments = documentDao.findByPortfolio(workflowPortfolio.getId(), false, connection);
		final int uploadedDocumentsCount = uploadedDocuments.size();
		final int workflowAssociatedDocumentsCount = workflowDocumentTemplates.size();
		// Document limits count both workflow templates and documents already uploaded to the
		// portfolio. Example: 2 templates and 3 uploads give 5, which fails a maximum of 4 and
		// passes a minimum of 5.
		final int totalDocumentsCount = workflowAssociatedDocumentsCount + uploadedDocumentsCount;

		// check for min documents count.
		if (workflow.getMinDocuments() != null) {
			final long minDocCount = workflow.getMinDocuments();
			// A minimum of zero or less disables the check.
			if (minDocCount > 0 && minDocCount > totalDocumentsCount) {
				throw new PortalException("Cannot start signature workflow. Not enough documents uploaded in the portfolio with ID '"
						+ workflowPortfolio.getId() + "'. Min " + minDocCount + " documents required.", 400);
			}
		}

		// check for max documents count.
		if (workflow.getMaxDocuments() != null) {
			final long maxDocCount = workflow.getMaxDocuments();
			// A maximum of zero or less disables the check.
			if (maxDocCount > 0 && maxDocCount < totalDocumentsCount) {
				throw new PortalException("Cannot start signature workflow. To many documents in the portfolio with ID '"
						+ workflowPortfolio.getId() + "'. Max " + maxDocCount + " documents allowed.", 400);
			}
		}

		// check if only pdf
		if (conf.isEnabled("enforcepdfonly")) {
			// Only uploaded documents are checked for the pdf ending; workflow templates are not.
			for (final WorkflDocument document : uploadedDocuments) {
				if (!FileNameMatcher.endsWithAny(document.getFileName(), new String[] { ".pdf" })) {
					throw new PortalException("Cannot start signature workflow. Only pdf documents are allowed but portfolio document '"
							+ document.getFileName() + "' is not a pdf document.", 400);
				}
			}
		}

		// write data to database
		if (connection instanceof ConnectionWrapper) {
			((ConnectionWrapper) connection).flushPending();
		}

		Map<String, Object> autoseals = null;
		if (workflowDefinedSealOnly) {
			Log.info("Workflow starter is allowed to override the seal config. Check for auto seal signature positions.");
			autoseals = ParamUtils.getNestedMap(paramMap, new String[] { "autosealpos" });
		} else {
			Log.info("Workflow starter is not allowed to override the seal config. Do not check auto seal signature positions.");
		}

		List<Map<String, Object>> metadata = ParamUtils.getList(paramMap, "metadata");
		ServiceLocator.getInstance().getMetadataService().save(metadata, portfolioId);

		// Update portfolio documents that were uploaded and add auto seal signature positions. If available
		SigAnnotation autosealSigAnnot = null;
		// The default signature annotation is loaded only when no auto seal positions were passed;
		// when positions are given it stays null and is handed to the annotation builder as such.
		if (CollectionUtils.isEmpty(autoseals)) {
			autosealSigAnnot = loadSigAnnotation(4, requestContext, connection);
		}

		// index uploaded documents after the workflow document templates
		final List<Long> newDocumentIds = new ArrayList<Long>();
		final Map<String, Long> newDocumentsMap = new HashMap<String, Long>();
		if (CollectionUtils.isNotEmpty(uploadedDocuments)) {
			// Uploaded documents are indexed after the templates, so templates keep indexes 0 to
			// n-1. Example: with 2 templates the first upload gets index 2, the next 3.
			int index = workflowAssociatedDocumentsCount;
			for (final WorkflDocument uploadedDocument : uploadedDocuments) {
				WorkflDocument key = new WorkflDocument();
				key.setId(uploadedDocument.getId());

				WorkflDocument cloneWorkflDocument = new WorkflDocument();
				cloneWorkflDocument.setIndex(index);

				// add autoseal position if provided
				if (autoseals != null && autoseals.containsKey(String.valueOf(uploadedDocument.getId()))) {
					final Map<String, Object> pdfAnnotationData = new HashMap<String, Object>();
					final Map<String, Object> autosealInfo = ParamUtils.getNestedMap(autoseals, new String[] { String.valueOf(uploadedDocument.getId()) });
					pdfAnnotationData.put("top", autosealInfo.get("top"));
					pdfAnnotationData.put("left", autosealInfo.get("left"));
					pdfAnnotationData.put("width", autosealInfo.get("width"));
					pdfAnnotationData.put("height", autosealInfo.get("height"));
					pdfAnnotationData.put("page", autosealInfo.get("page"));
					pdfAnnotationData.put("sigtype", "autoseal");
					String annotationData = createSignatureAnnotation(pdfAnnotationData, autosealSigAnnot,
							requestContext, connection, uploadedDocument);

					annotationData = PdfAnnotationDataCodec.encode(annotationData, true);
					cloneWorkflDocument.setAnnotationData(annotationData);
				}

				uploadedDocument.setIndex(index);

				newDocumentIds.add(uploadedDocument.getId());
				// Keyed by file name, so uploads sharing a name keep only the last id in this map,
				// while the id list keeps all of them.
				newDocumentsMap.put(uploadedDocument.getFileName(), uploadedDocument.getId());

				index++;
				try {
					long documentsUpdateCount = documentDao.update(cloneWorkflDocument, key, connection);
					// Each index update must touch exactly one document row, otherwise the start
					// is aborted.
					if (documentsUpdateCount != 1) {
						throw stateError("Updated " + documentsUpdateCount + " documents index. Must be exactly 1!");
					}
				} catch (QueryException | SQLException | ConfigException e) {
					throw wrapException("Cannot udpate index of workflow document", e);
				}
			}
		}

		final Map<Long, WorkflowStep> nameSpaceMap = new HashMap<Long, WorkflowStep>();
		final Map<String, WorkflowStep> authCodeMap = new HashMap<String, WorkflowStep>();
		final Map<Long, WorkflDocPattern> documentPatternMap = new HashMap<Long, WorkflDocPattern>();

		// validate portfolio before starting it
		for (final WorkflowStep step : workflowSteps) {
			// check signer is available
			final List<WorkflStepSigner> signers = stepSignerCaller.getSigners(step, connection);

			if (signers.isEmpty()) {
				throw new PortalException("Found no signer in database for workflow step with ID '"
						+ step.getId() + "'.", 404);
			}

			final WorkflStepSigner firstSgn = signers.get(0);

			// check if each step has documents
			List<PfSigDownload> downloads = DownloadFactory.getDocumentsForStep(uploadedDocuments,
					workflowPortfolio, step.getId(), true, false, requestContext, connection);

			// A step fails only when it sees no uploaded document and the workflow has no
			// templates either.
			if (CollectionUtils.isEmpty(downloads) && CollectionUtils.isEmpty(workflowDocumentTemplates)) {
				throw new PortalException("Cannot start workflow. In workflow step with ID '" + step.getId()
						+ "' with signer '" + firstSgn.getUsername() + "' no document is visible or signable.", 409);
			}

			// check that external signer is not restricted by document pattern
			if (signers.stream().anyMatch(signer -> signer.getSignerType().intValue() == 3) && !CollectionUtils.isEmpty(uploadedDocuments)) {
				final WflDocSigAnnot annotFilter = new WflDocSigAnnot();
				annotFilter.setReferenceId(1L);
				for (final WorkflDocument uploadedDocument : uploadedDocuments) {
					if (uploadedDocument.getPatternId() == null) {
						// okay, no pattern, so no restriction!
						continue;
					}

					// Loaded patterns are cached by id across all steps and documents to avoid
					// repeated lookups.
					WorkflDocPattern pattern = documentPatternMap.get(uploadedDocument.getPatternId());
					if (pattern == null) {
						pattern = documentPatternDao.findById(uploadedDocument.getPatternId(), connection);
						documentPatternMap.put(pattern.getId(), pattern);
					}

					final boolean openForExternalSigners = pattern.isExternalSignAllowed()
							&& pattern.isExternalViewAllowed();

					if (openForExternalSigners) { // the document pattern does not restrict external signers
						continue;
					}

					final WflDocSigAnnot restPattern = new WflDocSigAnnot();
					restPattern.setReferenceId(step.getId());
					restPattern.setParent(annotFilter);
					long count = wflDocSigAnnotCaller.count(restPattern, connection);

					if (count > 0) { // check if user has assigned a signature position to the document
						throw new PortalException("Cannot start workflow. Document '" + uploadedDocument.getFileName() + "' is restricted by document pattern. But a signature position was set for an external signer '" + firstSgn.getUsername() + "'.", 409);
					}
				}
			}

			// check that a signer is not assigned to the same action in several steps, if configured
			final Long actionId = ServiceLocator.getInstance().getActionResolver().resolveAction(step.getRequirementId());
			// Whether one signer may appear in several steps is decided per resolved action id by
			// the workflow config.
			if (WorkflowConfigService.isSameSignerForbidden(conf, actionId.intValue())) {

				final List<PfSigDownload> stepDownloads = DownloadFactory.getDocumentsForStep(uploadedDocuments, workflowPortfolio, step.getId(), false, true, requestContext, connection);

				for (final WorkflStepSigner signer : signers) {
					final SignerRoles role = new SignerRoles(signer.getSignerType());

					// The first step seen for a user id, or for an external signer's name, is
					// remembered; a later step with the same signer is compared against it.
					// Signers with neither a user id nor the external role are not tracked.
					WorkflowStep otherStep = null;
					if (signer.getSecSignIdId() != null) {
						if (nameSpaceMap.get(signer.getSecSignIdId()) != null) {
							otherStep = nameSpaceMap.get(signer.getSecSignIdId());
						} else {
							nameSpaceMap.put(signer.getSecSignIdId(), step);
						}

					} else if (role.isExternal()) {
						if (authCodeMap.get(signer.getUsername()) != null) {
							otherStep = authCodeMap.get(signer.getUsername());
						} else {
							authCodeMap.put(signer.getUsername(), step);
						}
					}

					if (otherStep != null) {
						final Long otherActionId = ServiceLocator.getInstance().getActionResolver().resolveAction(otherStep.getRequirementId());

						// compare action ids, because only the same action will be forbidden!
						if (actionId.equals(otherActionId)) {
							final List<PfSigDownload> otherDownloads = DownloadFactory.getDocumentsForStep(uploadedDocuments, workflowPortfolio, otherStep.getId(), false, true, requestContext, connection);

							// lookup if same document for both steps!
							final List<PfSigDownload> intersection = otherDownloads.stream()
									.filter(other -> stepDownloads.stream()
											.anyMatch(current -> current.getDocumentId()
													.equals(other.getDocumentId())))
									.collect(Collectors.toList());

							if (CollectionUtils.isNotEmpty(intersection)) {
								final String type = role.isExternal() ? "external signer" : "user";
								throw new PortalException("The " + type + " '" + signer.getUsername()
										+ "' for action '" + AnnotationTypeUtil.describe(actionId.intValue())
										+ "' was assigned as a signer for '" + AnnotationTypeUtil.describe(otherActionId.intValue())
										+ "' in another step. This is not allowed according the workflow config.", 400);
							}
						}
					}
				}
			}
		}

		convertSigPosAnnotations(workflowPortfolio, requestContext, connection);

		/*
		 * Copy workflow closures to portfolio closures.
		 */

		final WorkflClosureDao workflClosureCaller = new WorkflClosureDao(requestContext, getDaoContext());
		final ClosureCaller wflPfClosureCaller = new ClosureCaller(requestContext, getDaoContext());

		final List<WorkflClosure> closures = workflClosureCaller.findByWorkflowId(workflowId, connection);
		for (final WorkflClosure workflClosure : closures) {
			final WorkflPfClosure pfClosure = new WorkflPfClosure();
			// The workflow id getter is excluded from the copy; the closure is bound to the
			// portfolio instead.
			BaseDao.copyProperties(workflClosure, pfClosure, new String[] { "getWorkflowId" });
			pfClosure.setPortfolioId(portfolioId);

			try {
				wflPfClosureCaller.save(pfClosure, connection);
			} catch (QueryException e) {
				throw wrapException("Cannot copy workflow closure into portfolio closures", e);
			}
		}

		// The returned map links workflow action ids to the new portfolio step ids; its values are
		// the step ids used for signature positions and the start.
		final Map workflowActionId2stepId = copyWorkflowSteps(workflowPortfolio, workflowSteps, newDocumentIds, newDocumentsMap,
				workflowDocumentTemplates, stepSignaturePositions, autoPlacements, nameState, requestContext, connection);

		final ArrayList stepIds = new ArrayList<>(workflowActionId2stepId.values());

		// Templates are copied after the steps because they need the action-to-step mapping to
		// attach to the new steps.
		final Map documentTemplate2document = copyTemplateDocuments(workflowDocumentTemplates,
				workflowActionId2stepId, workflowPortfolio, stepSignaturePositions, filledForms, requestContext, connection);

		insertStepSignaturePositions(portfolioId, stepSignaturePositions, stepIds, documentTemplate2document,
		autoPlacements, regenerateAnnotation, filledForms, requestContext, connection);

		addPortfolioManagersAndObservers(workflowPortfolio, requestContext, connection);

		// The start is prepared last, after closures, steps, templates, signature positions and
		// managers are in place.
		prepareWorkflowStart(portfolioId, stepSignaturePositions, stepIds, requestContext, connection);
	}

}
