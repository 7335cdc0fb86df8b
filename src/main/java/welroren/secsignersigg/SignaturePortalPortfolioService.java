/*
 * Builds the signature portal's portfolio lists and detail maps for the session's user, and
 * applies status changes and same-signer checks to workflow portfolios. List calls first check the
 * session and permissions, then assemble query-by-example patterns (unions of per-user and
 * per-group rows nested as IN subqueries) and run them through PortfolioNameBo on the injected
 * connection. The result passes through status, visibility and pending filters, and
 * getPortfolioDetails turns each portfolio into a map keyed by its ID string via buildPortfolioMap
 * and mergePortfolioData. Current steps are resolved once per portfolio object and cached per
 * session, while loaded portfolios sit in a class-wide cache and, for bulk signing, a session
 * cache. Status changes run through recordHistory, which marks the step, updates the row, writes
 * history, queues closure and mail tasks, and then cleans up approvals.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;

/**
 * Implements WorkflowPortfolioDao with injected services. Every DAO call that takes a connection
 * gets the injected one, and every org check compares with the session's org ID returned by
 * getLoggedInUserId.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class SignaturePortalPortfolioService implements WorkflowPortfolioDao {

	@Inject
	private RequestContext requestContext;

	/**
	 * Passed to every DAO lookup and update below. No method here opens, commits or closes it.
	 */
	@Inject
	private Connection connection;

	@Inject
	private AnnotationSettingsBuilder annotationSettingsBuilder;

	@Inject
	private SecSignIdService2 secSignIdService;

	@Inject
	private IdProfileService idProfileService;

	/**
	 * Supplies the current user ID and the org ID through getCurrentUserId and getLoggedInUserId,
	 * and keys the session caches used in resolveStep and loadPortfolio.
	 */
	@Inject
	private ApplicationSession session;

	@Inject
	private UserIdService2 userIdService;

	@Inject
	private DocumentResolver documentResolver;

	@Inject
	private AccessChecker accessChecker;

	@Inject
	private UserLoginService userLoginService;

	@Inject
	private GroupLookupService groupLookupService;

	@Inject
	private PortfolioStepService portfolioStepService;

	@Inject
	private WorkflowService workflowService;

	@Inject
	private WorkflowAccessChecker workflowAccessChecker;

	@Inject
	private WorkflPortfolioDao portfolioDao;

	@Inject
	private ContactDirectoryGroupService contactDirectoryGroupService;

	/**
	 * Permission names passed to hasPermissionList in loadPortfoliosMap. When that check passes,
	 * the list is built with a null user ID, so findPortfolios restricts only by org and filters.
	 */
	private static final String[] PORTAL_METHODS = {"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList"};

	/**
	 * Lists the portfolios tied to userIdId, always within the session's org. With no logged-in
	 * user it fails with 401. Asking for any user other than oneself requires the getPortfolioList
	 * permission.
	 */
	@Override
	public Map<String, Object> loadPortfolioMap(Long userIdId, Boolean started, Boolean completed, Set<PortfolioFilter<?>> filters) throws SQLException, PortalException, ConfigException {
		Long currentUserId = this.getCurrentUserId();
		if(currentUserId == null) {
			throw new PortalException("Cannot get portfolio details list. A user must be logged in.", 401);
		}
		// A null userIdId never equals the current user, so it also goes through the permission
		// check. findPortfolios then applies no user restriction and lists the whole org.
		if(!currentUserId.equals(userIdId)) {
			this.accessChecker.checkPermission("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList");
		}
		return this.buildPortfolioDetails(userIdId, filters, completed, started, this.getLoggedInUserId());
	}

	/**
	 * Lists found portfolios without document access checks and without resolving a current step.
	 * Document names are loaded only when showdocname_in_startedworkflow_list is enabled. When the
	 * direct-signature option is on, direct signature portfolios with a listed status are added
	 * with the same settings. Because putAll is used, an entry with the same ID string is replaced
	 * by the direct-signature one.
	 */
	public Map<String, Object> buildPortfolioDetails(Long userIdId, Set<PortfolioFilter<?>> filters, Boolean completed, Boolean started, Long orgId) throws PortalException, SQLException, ConfigException {
		List<WorkflPortfolio> portfolios = this.findPortfolios(userIdId, filters, completed, started, orgId);
		WorkflowConf conf = this.annotationSettingsBuilder.getWorkflowConf(orgId);
		boolean showDocNames = conf.isEnabled("showdocname_in_startedworkflow_list");
		boolean withCurrentStep = false;
		boolean skipDocumentFilter = true;
		long start = System.currentTimeMillis();
		// The copy is needed because getPortfolioDetails returns an immutable empty map for an
		// empty list, and the putAll below would then fail.
		Map<String, Object> details = new HashMap<>(this.getPortfolioDetails(portfolios, skipDocumentFilter, showDocNames, withCurrentStep));
		Log.debug("Getting details for created portfolios including steps took " + (System.currentTimeMillis() - start) + "ms.");
		if(conf.isEnabled("show_directsignature_portfolios_in_startedworklow_list")) {
			List<WorkflPortfolio> directSignaturePortfolios = DaoFactory.getDao(PortfolioNameBo.class).findDirectSignaturePortfolios(userIdId, orgId, this.connection);
			details.putAll(this.getPortfolioDetails(directSignaturePortfolios.stream()
					.filter(portfolio -> !PortfolioTypeUtils.isExcludedFromList(portfolio.getStatus()))
					.distinct().collect(Collectors.toList()), true, showDocNames, withCurrentStep));
		}
		return details;
	}

	/**
	 * Returns the portfolios the user started or created, plus those the user manages or observes
	 * directly or through groups. With a null user, it returns all portfolios of the org matching
	 * the flags and filters. Every pattern carries the org ID because applyFilters rejects
	 * patterns without one. Managed and observed portfolios are tagged with managedBy or
	 * observedBy so that mergePortfolioData reports them. The last step is filterPortfolios, which
	 * drops direct signatures and, unless completed is true, excluded statuses.
	 */
	@NotNull
	private final List<WorkflPortfolio> findPortfolios(Long userIdId, Set<PortfolioFilter<?>> filters, Boolean completed, Boolean started, Long orgId) throws PortalException, SQLException, ConfigException {
		long start = System.currentTimeMillis();
		UserId userId = null;
		if(userIdId == null) {
			Log.info("Get portfolio list");
		} else {
			userId = this.userIdService.findUserId(userIdId, this.session.getOrgId());
			Log.info("Get portfolios created by user " + userId);
		}

		PortfolioNameBo portfolioBo = DaoFactory.getDao(PortfolioNameBo.class);
		WorkflPortfolio pattern = new WorkflPortfolio();
		if(userIdId != null) {
			// isNotFalse covers both null and true. For example, started=null or started=true
			// matches on the starter, while started=false matches on the creator.
			if(BeanMapper.isNotFalse(started)) {
				pattern.setStarterUserIdId(userIdId);
			} else {
				pattern.setCreatedBy(userIdId);
			}
		}

		pattern.setOrgId(orgId);
		pattern.setTableName("WorkflPortfolio");
		// completed=true wins over started=false. For example, completed=true with started=false
		// queries status 8 by creator, and the status-1 branch is not taken.
		if(BeanMapper.isTrue(completed)) {
			pattern.setStatus(Integer.valueOf(8));
		} else if(BeanMapper.isFalse(started)) {
			pattern.setStatus(Integer.valueOf(1));
		}

		try {
			this.applyFilters(filters, pattern);
		} catch (QueryException e) {
			throw new PortalException("Cannot set workflow filter set to get portfolios of user for workflow pattern " + pattern, e);
		}

		// The second union only applies when both flags are null. It adds status-1 portfolios
		// created by the user, which the starter match above cannot find.
		if(this.annotationSettingsBuilder.getWorkflowConf(orgId).isEnabled("show_unstarted_workflows_in_startedworklow_list") && started == null && completed == null) {
			WorkflPortfolio unstartedPattern = new WorkflPortfolio();
			if(userIdId != null) {
				unstartedPattern.setCreatedBy(userIdId);
			}

			unstartedPattern.setOrgId(orgId);
			unstartedPattern.setTableName("WorkflPortfolio");
			unstartedPattern.setStatus(Integer.valueOf(1));

			try {
				this.applyFilters(filters, unstartedPattern);
			} catch (QueryException e) {
				throw new PortalException("Cannot set workflow filter set to get portfolios of user for workflow pattern " + pattern, e);
			}

			// An empty pattern collects both sub-patterns as a union. The union then replaces
			// pattern, so the single find below runs both queries.
			WorkflPortfolio unionPattern = new WorkflPortfolio();

			try {
				unionPattern.addUnion(unstartedPattern);
				unionPattern.addUnion(pattern);
				pattern = unionPattern;
			} catch (QueryException e) {
				throw new PortalException("Cannot set created union pattern to get portfolios of user for workflow pattern " + pattern, e);
			}
		}

		// Copied into a modifiable list because the list is later replaced by unions with the
		// managed and observed results.
		List<WorkflPortfolio> portfolios = new ArrayList<>(portfolioBo.find(pattern, this.connection));
		if(userIdId != null) {
			// The user's SecSignID and group memberships decide which manager and observer rows
			// count as theirs. Rows can match on user ID, user group, contact directory group or
			// generic group.
			SecSignID secSignId = this.secSignIdService.findSecSignIdByUserIdId(userIdId, orgId);
			Set<Long> userGroupIds = DaoFactory.getDao(UserGroupDao2.class).findGroupIdsOfUser(userIdId, this.connection);
			Set<Long> contactDirGroupIds = this.contactDirectoryGroupService.getAllGroupsOfUser(orgId, secSignId.getSecSignId());
			Set<Long> genericGroupIds = this.groupLookupService.getGenericGroupIds(secSignId);
			// select patterns: only the portfolio ID column is selected for the IN conditions
			WorkflPfManager managerSelect = new WorkflPfManager();
			managerSelect.setPortfolioId(Long.valueOf(1L));
			WorkflPfObserver observerSelect = new WorkflPfObserver();
			observerSelect.setPortfolioId(Long.valueOf(1L));
			WorkflPfManager managerPattern = new WorkflPfManager();
			WorkflPfObserver observerPattern = new WorkflPfObserver();
			WorkflPfManager userManagerPattern = new WorkflPfManager();
			userManagerPattern.setUserIdId(userIdId);
			userManagerPattern.setSelectPattern(managerSelect);
			userManagerPattern.setTableName("WorkflPfManager");
			WorkflPfObserver userObserverPattern = new WorkflPfObserver();
			userObserverPattern.setUserIdId(userIdId);
			userObserverPattern.setSelectPattern(observerSelect);
			userObserverPattern.setTableName("WorkflPfObserver");
			// With neither user groups nor generic groups, the user's own single-row patterns are
			// used directly. Otherwise the empty patterns from above become union roots holding
			// one pattern per group ID plus the user's own.
			if(!CollectionUtils.isNotEmpty(userGroupIds) && !CollectionUtils.isNotEmpty(genericGroupIds)) {
				managerPattern = userManagerPattern;
				observerPattern = userObserverPattern;
			} else {
				if(CollectionUtils.isNotEmpty(userGroupIds)) {
					for(Long groupId : userGroupIds) {
						WorkflPfManager groupManagerPattern = new WorkflPfManager();
						groupManagerPattern.setUserGroupId(groupId);
						groupManagerPattern.setSelectPattern(managerSelect);
						groupManagerPattern.setTableName("WorkflPfManager");

						try {
							managerPattern.addUnion(groupManagerPattern);
						} catch (QueryException e) {
							throw new PortalException("Cannot add portfolio manager usergroup union pattern", e);
						}

						WorkflPfObserver groupObserverPattern = new WorkflPfObserver();
						groupObserverPattern.setUserGroupId(groupId);
						groupObserverPattern.setSelectPattern(observerSelect);
						groupObserverPattern.setTableName("WorkflPfObserver");

						try {
							observerPattern.addUnion(groupObserverPattern);
						} catch (QueryException e) {
							throw new PortalException("Cannot add portfolio observer usergroup union pattern", e);
						}
					}
				}

				if(CollectionUtils.isNotEmpty(contactDirGroupIds)) {
					for(Long groupId : contactDirGroupIds) {
						WorkflPfManager groupManagerPattern = new WorkflPfManager();
						groupManagerPattern.setContactDirGroupId(groupId);
						groupManagerPattern.setSelectPattern(managerSelect);
						groupManagerPattern.setTableName("WorkflPfManager");

						try {
							managerPattern.addUnion(groupManagerPattern);
						} catch (QueryException e) {
							throw new PortalException("Cannot add portfolio manager contact directory group union pattern", e);
						}

						WorkflPfObserver groupObserverPattern = new WorkflPfObserver();
						groupObserverPattern.setContactDirGroupId(groupId);
						groupObserverPattern.setSelectPattern(observerSelect);
						groupObserverPattern.setTableName("WorkflPfObserver");

						try {
							observerPattern.addUnion(groupObserverPattern);
						} catch (QueryException e) {
							throw new PortalException("Cannot add portfolio observer contact directory group union pattern", e);
						}
					}
				}

				if(CollectionUtils.isNotEmpty(genericGroupIds)) {
					for(Long groupId : genericGroupIds) {
						WorkflPfManager groupManagerPattern = new WorkflPfManager();
						groupManagerPattern.setGenericUserGroupId(groupId);
						groupManagerPattern.setSelectPattern(managerSelect);
						groupManagerPattern.setTableName("WorkflPfManager");

						try {
							managerPattern.addUnion(groupManagerPattern);
						} catch (QueryException e) {
							throw new PortalException("Cannot add portfolio manager generic usergroup union pattern", e);
						}

						WorkflPfObserver groupObserverPattern = new WorkflPfObserver();
						groupObserverPattern.setGenericUserGroupId(groupId);
						groupObserverPattern.setSelectPattern(observerSelect);
						groupObserverPattern.setTableName("WorkflPfObserver");

						try {
							observerPattern.addUnion(groupObserverPattern);
						} catch (QueryException e) {
							throw new PortalException("Cannot add portfolio observer generic usergroup union pattern", e);
						}
					}
				}

				try {
					// The user's own assignment is unioned last so direct assignments are always
					// part of the group case too.
					managerPattern.addUnion(userManagerPattern);
				} catch (QueryException e) {
					throw new PortalException("Cannot add portfolio manager user union pattern", e);
				}

				try {
					observerPattern.addUnion(userObserverPattern);
				} catch (QueryException e) {
					throw new PortalException("Cannot add portfolio observer user union pattern", e);
				}
			}

			// Managed portfolios ignore the started flag and the creator. Only the org, the status
			// 8 restriction when completed is true, and the filters apply.
			WorkflPortfolio managedPattern = new WorkflPortfolio();
			managedPattern.setOrgId(orgId);
			managedPattern.setTableName("WorkflPortfolio");
			if(BeanMapper.isTrue(completed)) {
				managedPattern.setStatus(Integer.valueOf(8));
			}

			try {
				managerPattern.setTableName("WorkflPfManager");
				managerPattern.setSelectPattern(managerSelect);
				// Nests the manager union as a subquery. Its select pattern returns portfolio IDs,
				// which the outer query matches against workflPortfolioId.
				managedPattern.addCondition("workflPortfolioId", BaseConfig.IN, managerPattern);
				this.applyFilters(filters, managedPattern);
			} catch (QueryException e) {
				throw new PortalException("Cannot set QBE IN pattern fort portfolios managed by user", e);
			}

			List<WorkflPortfolio> managedPortfolios = portfolioBo.find(managedPattern, this.connection);
			// Tagging with the queried user ID makes mergePortfolioData emit the managedby user
			// info for these entries.
			if(CollectionUtils.isNotEmpty((Collection) managedPortfolios)) {
				for(WorkflPortfolio managedPortfolio : managedPortfolios) {
					managedPortfolio.setManagedBy(userIdId);
				}

				// The merged list may hold a portfolio found by several queries. filterPortfolios
				// applies distinct() at the end.
				portfolios = CollectionUtils.union(portfolios, managedPortfolios);
			}

			WorkflPortfolio observedPattern = new WorkflPortfolio();
			observedPattern.setOrgId(orgId);
			observedPattern.setTableName("WorkflPortfolio");
			if(BeanMapper.isTrue(completed)) {
				observedPattern.setStatus(Integer.valueOf(8));
			}

			try {
				observerPattern.setTableName("WorkflPfObserver");
				observerPattern.setSelectPattern(observerSelect);
				observedPattern.addCondition("workflPortfolioId", BaseConfig.IN, observerPattern);
				this.applyFilters(filters, observedPattern);
			} catch (QueryException e) {
				throw new PortalException("Cannot set QBE IN pattern fort portfolios observed by user", e);
			}

			List<WorkflPortfolio> observedPortfolios = portfolioBo.find(observedPattern, this.connection);
			if(!observedPortfolios.isEmpty()) {
				for(WorkflPortfolio observedPortfolio : observedPortfolios) {
					observedPortfolio.setObservedBy(userIdId);
				}

				portfolios = CollectionUtils.union(portfolios, observedPortfolios);
			}
		}

		Log.info("Found " + portfolios.size() + " portfolios " + (userIdId != null ? "created (or can be managed) by user " + userId : "") + "in " + (System.currentTimeMillis() - start) + "ms.");
		// isNotTrue(completed) is true for null and false, so excluded statuses are removed from
		// every list except a completed=true request.
		return filterPortfolios(portfolios, BeanMapper.isNotTrue(completed));
	}

	/**
	 * Builds one detail map per portfolio, keyed by the portfolio ID as a string. Step IDs, and
	 * documents when withDocuments is set, are loaded in one batch call each for all portfolio IDs
	 * rather than per portfolio. An empty or null list returns an immutable empty map.
	 */
	public Map<String, Object> getPortfolioDetails(List<WorkflPortfolio> portfolios, boolean skipDocumentFilter, boolean withDocuments, boolean withCurrentStep) throws SQLException, PortalException, ConfigException {
		if(CollectionUtils.isEmpty((Collection) portfolios)) {
			return Collections.emptyMap();
		}
		Log.debug("Get portfolio details for " + portfolios.size() + " portfolios in list.");
		boolean signableOnly = false;
		boolean visibleOnly = false;
		Set<Long> portfolioIds = portfolios.stream().map(BaseConfig::getId).collect(Collectors.toSet());
		WorkflDocumentDao2 documentDao = DaoFactory.getDao(WorkflDocumentDao2.class);
		PortfolioStepBo stepBo = DaoFactory.getDao(PortfolioStepBo.class);
		boolean fullDocumentCheck = !skipDocumentFilter;
		boolean strictCheck = true;
		// Batch lookup keyed by portfolio ID. Each portfolio's entry is written under "steps" in
		// the loop below.
		Map stepsByPortfolio = stepBo.findStepIdsByPortfolioIds(portfolioIds, this.connection);
		Map documentsByPortfolio = null;
		if(withDocuments) {
			documentsByPortfolio = documentDao.findDocumentsByPortfolioIds(portfolioIds, false, this.connection);
		}

		Map<String, Object> details = new HashMap<>();
		for(WorkflPortfolio portfolio : portfolios) {
			List documents = null;
			Long stepId = null;
			WorkflPfStep step = null;
			if(withCurrentStep) {
				step = this.getCurrentStep(portfolio);
				// When the current step is requested and cannot be resolved, the portfolio is left
				// out of the result entirely.
				if(step == null) {
					continue;
				}
				stepId = step.getId();
			}

			if(withDocuments && documentsByPortfolio != null) {
				if(!skipDocumentFilter) {
					// Runs only when document filtering is on, and it performs a full, strict
					// check against the document list permission before documents are taken from
					// the batch.
					this.documentResolver.checkDocumentListAccess(portfolio, stepId,
							"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList",
							fullDocumentCheck, strictCheck);
				}
				// A portfolio missing from the batch map gets null documents. buildPortfolioMap
				// then writes an empty "docs" list when filtering is skipped.
				documents = (List) documentsByPortfolio.get(portfolio.getId());
			}

			Map<String, Object> portfolioMap = this.buildPortfolioMap(portfolio, documents, stepId, skipDocumentFilter, signableOnly, visibleOnly);
			portfolioMap.put("steps", stepsByPortfolio.get(portfolio.getId()));
			if(withCurrentStep && step != null) {
				Map stepMap = this.portfolioStepService.buildStepInfo(step, portfolio, false, false, false, false, false);
				portfolioMap.put("workflowstepidtosign", step.getId());
				portfolioMap.put("workflowstep", stepMap);
			}

			details.put(portfolio.getId().toString(), portfolioMap);
		}
		return details;
	}

	/**
	 * Removes direct signature portfolios in every case, and portfolios with an excluded status
	 * only when excludeStatus is set. For example, a direct-signature portfolio is dropped even
	 * when excludeStatus is false. distinct() then collapses entries that are equal.
	 */
	private static List<WorkflPortfolio> filterPortfolios(List<WorkflPortfolio> portfolios, boolean excludeStatus) {
		Stream<WorkflPortfolio> stream = portfolios.stream();
		if(excludeStatus) {
			stream = stream.filter(portfolio -> !PortfolioTypeUtils.isExcludedFromList(portfolio.getStatus()));
		}

		return stream.filter(portfolio -> BeanMapper.isNotTrue(portfolio.getDirectSignature())).distinct().collect(Collectors.toList());
	}

	/**
	 * Callers holding the listed permissions get the org-wide list via a null user ID. Everyone
	 * else gets their own list through loadPortfolioMap.
	 */
	@Override
	public Map<String, Object> loadPortfoliosMap(Set<PortfolioFilter<?>> filters, Boolean started, Boolean completed) throws SQLException, PortalException, ConfigException {
		if(!this.session.hasPermissionList(Arrays.asList(PORTAL_METHODS), this.requestContext, this.connection)) {
			return this.loadPortfolioMap(this.getCurrentUserId(), started, completed, filters);
		}
		return this.buildPortfolioDetails(null, filters, completed, started, this.getLoggedInUserId());
	}

	/**
	 * Lists portfolios in which userIdId is a signer, either only at the current step (mustSign)
	 * or at any unfinished step. The same login and permission rules apply as in loadPortfolioMap.
	 */
	@Override
	public Map<String, Object> loadPortfolioMapFiltered(Long userIdId, boolean mustSign, Set<PortfolioFilter<?>> filters) throws PortalException, SQLException, ConfigException {
		Long orgId = this.getLoggedInUserId();
		Long currentUserId = this.getCurrentUserId();
		if(currentUserId == null) {
			throw new PortalException("Cannot get portfolio details list. A user must be logged in.", 401);
		}
		if(!currentUserId.equals(userIdId)) {
			this.accessChecker.checkPermission("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList");
		}

		long start = System.currentTimeMillis();
		List<WorkflPortfolio> portfolios = this.findPortfoliosToSign(userIdId, mustSign, filters);
		if(mustSign) {
			Log.info("Found " + CollectionUtils.size((Collection) portfolios) + " portfolios user '" + userIdId + "' must sign in org '" + this.requestContext.getOrgName(orgId, this.connection) + "' (" + orgId + ") in " + (System.currentTimeMillis() - start) + "ms.");
		} else {
			Log.info("Found " + CollectionUtils.size((Collection) portfolios) + " portfolios user '" + userIdId + "' is signer in org '" + this.requestContext.getOrgName(orgId, this.connection) + "' (" + orgId + ") in " + (System.currentTimeMillis() - start) + "ms.");
		}

		// Assigning first resolves and stores each portfolio's current step. getPortfolioDetails
		// then reuses the stored step through resolveStep instead of looking it up again.
		this.assignToCollection(portfolios);
		boolean showDocNames = this.annotationSettingsBuilder.getWorkflowConf(orgId).isEnabled("showdocname_in_sigrequest_list");
		boolean withCurrentStep = true;
		// Unlike the started list, this list checks document access and filters documents by
		// visibility for the resolved step.
		boolean skipDocumentFilter = false;
		long detailsStart = System.currentTimeMillis();
		Map<String, Object> details = this.getPortfolioDetails(portfolios, skipDocumentFilter, showDocNames, withCurrentStep);
		Log.debug("Getting details for portfolios to be signed including steps took " + (System.currentTimeMillis() - detailsStart) + "ms.");
		return details;
	}

	@Override
	public long getStepCount(@NotNull Long userIdId) throws PortalException, SQLException, ConfigException {
		return this.findPortfoliosToSign(userIdId, true, null).size();
	}

	@Override
	public long getDocumentCount(@NotNull Long userIdId) throws PortalException, SQLException, ConfigException {
		return this.findPortfolios(userIdId, null, null, null, this.getLoggedInUserId()).size();
	}

	/**
	 * Finds the session org's portfolios where userIdId is a signer. Signer rows match on the
	 * user's ID, the lowercased SecSignID as remote user name, or any of the user's groups. Every
	 * signer row must have mustSign set. Results then pass through filterPendingPortfolios,
	 * filterVisible and filterPortfolios in that order.
	 */
	@NotNull
	private final List<WorkflPortfolio> findPortfoliosToSign(@NotNull Long userIdId, boolean mustSign, @Nullable Set<PortfolioFilter<?>> filters) throws ConfigException, PortalException, SQLException {
		Long orgId = this.getLoggedInUserId();
		UserId userId = this.userIdService.findUserId(userIdId, this.session.getOrgId());
		if(mustSign) {
			Log.info("Get portfolios user '" + userId + "' must sign in org '" + this.requestContext.getOrgName(orgId, this.connection) + "' (" + orgId + ")");
		} else {
			Log.info("Get portfolios user '" + userId + "' is signer in org '" + this.requestContext.getOrgName(orgId, this.connection) + "' (" + orgId + ")");
		}

		SecSignID secSignId = this.secSignIdService.findSecSignIdByUserIdId(userIdId, orgId);
		Set<Long> userGroupIds = DaoFactory.getDao(UserGroupDao2.class).findGroupIdsOfUser(userIdId, this.connection);
		// Without a SecSignID, no contact directory or generic groups are looked up, and no remote
		// user name pattern is built below.
		Set<Long> contactDirGroupIds = secSignId != null ? this.contactDirectoryGroupService.getAllGroupsOfUser(orgId, secSignId.getSecSignId()) : Collections.emptySet();
		Set<Long> genericGroupIds = secSignId != null ? this.groupLookupService.getGenericGroupIds(secSignId) : Collections.emptySet();
		// select pattern: only the step ID column is selected for the IN conditions
		WflPfStepSigner signerSelect = new WflPfStepSigner();
		signerSelect.setStepId(Long.valueOf(1L));
		WflPfStepSigner userSigner = new WflPfStepSigner();
		userSigner.setSecSignIdId(userIdId);
		userSigner.setSignerType(Long.valueOf(1L));
		userSigner.setMustSign(Boolean.TRUE);
		userSigner.setSelectPattern(signerSelect);
		userSigner.setTableName("WflPfStepSigner");
		WflPfStepSigner extUserSigner = null;
		if(secSignId != null && secSignId.getSecSignId() != null) {
			extUserSigner = new WflPfStepSigner();
			// The SecSignID is lowercased before it is used as the remote user name match value.
			extUserSigner.setRemoteUserName(secSignId.getSecSignId().toLowerCase());
			extUserSigner.setSignerType(Long.valueOf(1L));
			extUserSigner.setMustSign(Boolean.TRUE);
			extUserSigner.setSelectPattern(signerSelect);
			extUserSigner.setTableName("WflPfStepSigner");
		}

		WflPfStepSigner signerPattern = new WflPfStepSigner();
		// With no user groups, no generic groups and no remote-name pattern, the user's own signer
		// row is the whole pattern. Otherwise the empty pattern collects a union of group rows
		// (signer type 2), the user row, and the remote-name row when present.
		if(!CollectionUtils.isNotEmpty(userGroupIds) && !CollectionUtils.isNotEmpty(genericGroupIds) && extUserSigner == null) {
			signerPattern = userSigner;
		} else {
			if(CollectionUtils.isNotEmpty(userGroupIds)) {
				for(Long groupId : userGroupIds) {
					WflPfStepSigner groupSigner = new WflPfStepSigner();
					groupSigner.setUserGroupId(groupId);
					groupSigner.setSignerType(Long.valueOf(2L));
					groupSigner.setMustSign(Boolean.TRUE);
					groupSigner.setSelectPattern(signerSelect);
					groupSigner.setTableName("WflPfStepSigner");

					try {
						signerPattern.addUnion(groupSigner);
					} catch (QueryException e) {
						throw new PortalException("Cannot add signer usergroup portfolio union pattern", e);
					}
				}
			}

			if(CollectionUtils.isNotEmpty(contactDirGroupIds)) {
				for(Long groupId : contactDirGroupIds) {
					WflPfStepSigner groupSigner = new WflPfStepSigner();
					groupSigner.setContactDirGroupId(groupId);
					groupSigner.setSignerType(Long.valueOf(2L));
					groupSigner.setMustSign(Boolean.TRUE);
					groupSigner.setSelectPattern(signerSelect);
					groupSigner.setTableName("WflPfStepSigner");

					try {
						signerPattern.addUnion(groupSigner);
					} catch (QueryException e) {
						throw new PortalException("Cannot add signer usergroup portfolio union pattern", e);
					}
				}
			}

			if(CollectionUtils.isNotEmpty(genericGroupIds)) {
				for(Long groupId : genericGroupIds) {
					WflPfStepSigner groupSigner = new WflPfStepSigner();
					groupSigner.setGenericUserGroupId(groupId);
					groupSigner.setSignerType(Long.valueOf(2L));
					groupSigner.setMustSign(Boolean.TRUE);
					groupSigner.setSelectPattern(signerSelect);
					groupSigner.setTableName("WflPfStepSigner");

					try {
						signerPattern.addUnion(groupSigner);
					} catch (QueryException e) {
						throw new PortalException("Cannot add signer usergroup portfolio union pattern", e);
					}
				}
			}

			try {
				signerPattern.addUnion(userSigner);
			} catch (QueryException e) {
				throw new PortalException("Cannot add signer portfolio union pattern", e);
			}

			if(extUserSigner != null) {
				try {
					signerPattern.addUnion(extUserSigner);
				} catch (QueryException e) {
					throw new PortalException("Cannot add extusername signer portfolio union pattern", e);
				}
			}
		}

		// anyStep matches portfolios with any unfinished step of the user, whatever the state.
		// mustSign instead matches the current step of active portfolios, plus unordered active
		// portfolios with any unfinished, unskipped step of the user.
		boolean anyStep = !mustSign;
		PortfolioNameBo portfolioBo = DaoFactory.getDao(PortfolioNameBo.class);
		List<WorkflPortfolio> portfolios;
		if(anyStep) {
			WorkflPortfolio portfolioPattern = new WorkflPortfolio();

			try {
				WorkflPfStep stepSelect = new WorkflPfStep();
				stepSelect.setPortfolioId(Long.valueOf(1L));
				WorkflPfStep stepPattern = new WorkflPfStep();
				// Two levels of nesting: signer rows give step IDs, unfinished steps among them
				// give portfolio IDs, and those portfolio IDs select the portfolios.
				stepPattern.addCondition("workflPfStepId", BaseConfig.IN, signerPattern);
				stepPattern.setFinished(Boolean.FALSE);
				stepPattern.setTableName("WorkflPfStep");
				stepPattern.setSelectPattern(stepSelect);
				portfolioPattern.setOrgId(orgId);
				portfolioPattern.addCondition("WorkflPortfolioId", BaseConfig.IN, stepPattern);
				portfolioPattern.setTableName("WorkflPortfolio");
				this.applyFilters(filters, portfolioPattern);
			} catch (QueryException e) {
				throw new PortalException("Cannot get portfolios for user as signer for nested pattern", e);
			}

			portfolios = new ArrayList<>(portfolioBo.find(portfolioPattern, this.connection));
		} else {
			WorkflPortfolio portfolioPattern = new WorkflPortfolio();
			portfolioPattern.setOrgId(orgId);

			try {
				signerPattern.setTableName("WflPfStepSigner");
				// In ordered portfolios only the current step counts, so the signer step IDs are
				// matched against currentStepId.
				portfolioPattern.addCondition("currentStepId", BaseConfig.IN, signerPattern);
				portfolioPattern.addCondition("portfolioState", BaseConfig.IN, Arrays.asList(PortfolioTypeUtils.ACTIVE_STATES));
				this.applyFilters(filters, portfolioPattern);
			} catch (QueryException e) {
				throw new PortalException("Cannot get portfolios user is signer in workflow portfolio steps for pattern list", e);
			}

			portfolios = new ArrayList<>(portfolioBo.find(portfolioPattern, this.connection));
			WorkflPortfolio unorderedPattern = new WorkflPortfolio();
			unorderedPattern.setOrdered(Boolean.FALSE);
			unorderedPattern.setOrgId(orgId);

			try {
				unorderedPattern.addCondition("portfolioState", BaseConfig.IN, Arrays.asList(PortfolioTypeUtils.ACTIVE_STATES));
			} catch (QueryException e) {
				throw new PortalException("Cannot get number of unordered portfolios in org", e);
			}

			// The count avoids the nested unordered query when the org has no active unordered
			// portfolio.
			if(portfolioBo.count(unorderedPattern, this.connection) > 0L) {
				WorkflPortfolio unorderedPortfolioPattern = new WorkflPortfolio();
				unorderedPortfolioPattern.setOrgId(orgId);

				try {
					WorkflPfStep stepSelect = new WorkflPfStep();
					stepSelect.setPortfolioId(Long.valueOf(1L));
					WorkflPfStep stepPattern = new WorkflPfStep();
					stepPattern.addCondition("workflPfStepId", BaseConfig.IN, signerPattern);
					stepPattern.setFinished(Boolean.FALSE);
					stepPattern.setSkipped(Boolean.FALSE);
					stepPattern.setTableName("WorkflPfStep");
					stepPattern.setSelectPattern(stepSelect);
					unorderedPortfolioPattern.setTableName("WorkflPortfolio");
					unorderedPortfolioPattern.setOrdered(Boolean.FALSE);
					unorderedPortfolioPattern.addCondition("workflPortfolioId", BaseConfig.IN, stepPattern);
					unorderedPortfolioPattern.addCondition("portfolioState", BaseConfig.IN, Arrays.asList(PortfolioTypeUtils.ACTIVE_STATES));
					this.applyFilters(filters, unorderedPortfolioPattern);
				} catch (QueryException e) {
					throw new PortalException("Cannot get portfolios for user as signer for nested pattern", e);
				}

				List<WorkflPortfolio> unorderedPortfolios = portfolioBo.find(unorderedPortfolioPattern, this.connection);
				if(!unorderedPortfolios.isEmpty()) {
					// Unordered portfolios may repeat ones already found via currentStepId. The
					// final filterPortfolios call applies distinct().
					portfolios.addAll(unorderedPortfolios);
				}
			}
		}

		// Removes entries from the list in place, which is why both branches build it as an
		// ArrayList.
		this.filterPendingPortfolios(portfolios, userIdId, orgId);
		return filterPortfolios(filterVisible(portfolios), mustSign);
	}

	/**
	 * Drops portfolios whose status isHiddenStatus reports as hidden. A null status fails on
	 * intValue().
	 */
	private static List<WorkflPortfolio> filterVisible(List<WorkflPortfolio> portfolios) {
		return portfolios.stream().filter(portfolio -> !PortfolioTypeUtils.isHiddenStatus(portfolio.getStatus().intValue())).collect(Collectors.toList());
	}

	/**
	 * Resolves the step for the session's user. All list and collection paths go through this
	 * method.
	 */
	public WorkflPfStep getCurrentStep(WorkflPortfolio portfolio) throws SQLException, PortalException, ConfigException {
		return this.resolveStep(this.getCurrentUserId(), portfolio);
	}

	/**
	 * Returns the step already stored on the portfolio if there is one. Fixed-step portfolios use
	 * their stored currentStepId. Otherwise the step is found by portfolioStepService, and for the
	 * session's own user its ID is cached per session. The resolved step is then stored on the
	 * portfolio, so later calls in the same request skip the lookup.
	 */
	public WorkflPfStep resolveStep(Long userIdId, WorkflPortfolio portfolio) throws SQLException, PortalException, ConfigException {
		if(portfolio.getCurrentStep() != null) {
			return portfolio.getCurrentStep();
		}
		WorkflPfStep step;
		if(BeanMapper.isTrue(portfolio.isStepFixed())) {
			step = this.getStep(portfolio.getCurrentStepId());
		} else {
			boolean includeProcessed = false;
			if(!Objects.equals(this.getCurrentUserId(), userIdId)) {
				// For another user, the result is neither stored on the portfolio nor cached,
				// because both hold the session user's step.
				return this.portfolioStepService.findCurrentStep(portfolio, userIdId, includeProcessed);
			}

			// current step IDs of the logged in user are cached per session
			CacheMap stepCache = CacheFactory.getInstance().getSessionCache(WorkflowPortfolioDao.class, this.session, Long.class, Long.class);
			Long cachedStepId = (Long) stepCache.get(portfolio.getId());
			if(cachedStepId != null) {
				step = this.getStep(cachedStepId);
			} else {
				step = this.portfolioStepService.findCurrentStep(portfolio, userIdId, includeProcessed);
				// A null step is not cached, so the lookup runs again on the next request.
				if(step != null) {
					stepCache.put(portfolio.getId(), step.getId());
				}
			}
		}

		portfolio.setCurrentStep(step);
		return step;
	}

	/**
	 * Combines the portfolio's detail map, merged portfolio data, approval data for approval
	 * workflows, and a "docs" list. When stepId is null, the portfolio's currentStepId selects
	 * which documents are visible. Any document pointing at another portfolio aborts with 500
	 * rather than leaking it into the map.
	 */
	public Map<String, Object> buildPortfolioMap(WorkflPortfolio portfolio, List<WorkflDocument> documents, Long stepId, boolean skipDocumentFilter, boolean signableOnly, boolean visibleOnly) throws SQLException, PortalException, ConfigException {
		Long portfolioId = portfolio.getId();
		Map<String, Object> map = BaseDao.toDetailMap(portfolio);
		this.mergePortfolioData(portfolio, map);
		if(PortfolioNameBo.isApprovalWorkflow(portfolio)) {
			this.addApprovalData(portfolio, map);
		}

		if(stepId == null) {
			stepId = portfolio.getCurrentStepId();
		}

		List visibleDocuments;
		if(skipDocumentFilter) {
			visibleDocuments = documents;
		} else {
			// Applied only when document filtering is on. visibleOnly and signableOnly narrow the
			// result to what the step may see or sign.
			visibleDocuments = DownloadFactory.visibleDocuments(documents, portfolio, stepId, visibleOnly, signableOnly, this.requestContext, this.connection);
		}

		List docs = new LinkedList<>();
		if(CollectionUtils.isNotEmpty((Collection) visibleDocuments)) {
			for(DocumentRecord document : (List<DocumentRecord>) visibleDocuments) {
				if(!portfolioId.equals(document.getWorkflPortfolioId())) {
					throw new PortalException("Found workflow document which does not belong to the portfolio with ID '" + portfolioId + "'.", 500);
				}

				docs.add(DocumentRecord.toMap(document));
			}
		}

		map.put("docs", docs);
		return map;
	}

	@Override
	public WorkflPortfolio getPortfolio(Long portfolioId) throws PortalException {
		return this.loadPortfolio(portfolioId, true);
	}

	@Override
	public WorkflPortfolio loadPortfolio(Long portfolioId, boolean useCache) throws PortalException {
		if(portfolioId == null) {
			throw new PortalException("Cannot get workflow portfolio. Workflow portfolio ID is null.", 400);
		}
		CacheMap portfolioCache = CacheFactory.getInstance().getCache(this.getClass(), Long.class, WorkflPortfolio.class);
		CacheMap sessionCache = CacheFactory.getInstance().getSessionCache(this.getClass(), this.session, Long.class, WorkflPortfolio.class);
		// Only portfolios with a bulk sign process are put in the session cache, so that condition
		// marks the entry as usable.
		if(useCache && sessionCache.get(portfolioId) != null && ((WorkflPortfolio) sessionCache.get(portfolioId)).getBulkSignProcessId() != null) {
			return (WorkflPortfolio) sessionCache.get(portfolioId);
		}
		if(useCache && portfolioCache.get(portfolioId) != null && BeanMapper.isEqual(((WorkflPortfolio) portfolioCache.get(portfolioId)).getOrgId(), this.getLoggedInUserId())) {
			return (WorkflPortfolio) portfolioCache.get(portfolioId);
		}
		WorkflPortfolio portfolio;

		try {
			portfolio = this.portfolioDao.findById(portfolioId);
		} catch (CrudException e) {
			throw new PortalException("Workflow portfolio with ID '" + portfolioId + "' could not be found.", e);
		}

		if(portfolio == null) {
			throw new PortalException("Workflow portfolio with ID '" + portfolioId + "' could not be found.");
		}
		if(!BeanMapper.isEqual(portfolio.getOrgId(), this.getLoggedInUserId())) {
			throw new PortalException("Cannot get portfolio with ID '" + portfolioId + "'.", 403);
		}
		portfolioCache.put(portfolioId, portfolio);
		if(portfolio.getBulkSignProcessId() != null) {
			sessionCache.put(portfolioId, portfolio);
		}

		return portfolio;
	}

	@Override
	public Map<String, Object> loadPortfoliosById(Set<Long> portfolioIds) throws PortalException, ConfigException, SQLException {
		try {
			return this.getPortfolioDetails(this.portfolioDao.findByIds(portfolioIds), true, false, false);
		} catch (CrudException e) {
			throw new PortalException("Workflow portfolio with IDs '" + portfolioIds.toString() + "' could not be found.", e);
		}
	}

	/**
	 * Applies only when the workflow config forbids some same-signer case. In that case it
	 * removes, in place, every portfolio for which isConfigured returns false. Any failure,
	 * including config errors, is rethrown as a PortalException.
	 */
	private final void filterPendingPortfolios(List<WorkflPortfolio> portfolios, Long userIdId, Long orgId) throws ConfigException, PortalException {
		try {
			if(CollectionUtils.isEmpty((Collection) portfolios)) {
				return;
			}

			WorkflowConf conf = this.annotationSettingsBuilder.getWorkflowConf(orgId);
			if(!WorkflowConfigService.isAnySameSignerForbidden(conf)) {
				return;
			}

			List<Long> excludedIds = new ArrayList<>();
			for(WorkflPortfolio portfolio : portfolios) {
				if(!this.isConfigured(portfolio, userIdId, conf)) {
					excludedIds.add(portfolio.getId());
				}
			}

			int sizeBefore = portfolios.size();
			if(!excludedIds.isEmpty()) {
				portfolios.removeIf(portfolio -> excludedIds.contains(portfolio.getId()));
			}

			int sizeAfter = portfolios.size();
			Log.trace(sizeBefore - sizeAfter + " portfolios filtered from pending view");
		} catch (Exception e) {
			throw new PortalException("Error while filtering portfolios from pending view because forbidSameSinger workflow config is switched on", e);
		}
	}

	@Override
	public boolean isConfigured(WorkflPortfolio portfolio, Long userIdId, WorkflowConf conf) throws ConfigException, SQLException, PortalException {
		WorkflPfStep step = this.resolveStep(userIdId, portfolio);
		Long actionType = this.portfolioStepService.getActionType(step.getRequirementId());
		if(!WorkflowConfigService.isSameSignerForbidden(conf, actionType.intValue())) {
			return true;
		}
		List<WorkflPfStep> signerSteps = DaoFactory.getDao(PortfolioStepBo.class).findStepsOfSigner(portfolio.getId(), userIdId, this.connection);
		if(CollectionUtils.isEmpty((Collection) signerSteps)) {
			return true;
		}
		List<WorkflPfStep> sameActionSteps = new ArrayList<>();
		for(WorkflPfStep signerStep : signerSteps) {
			if(this.portfolioStepService.getActionType(signerStep.getRequirementId()).equals(actionType)) {
				sameActionSteps.add(signerStep);
			}
		}

		if(sameActionSteps.isEmpty()) {
			return true;
		}
		// Documents are loaded once and reused for every pair compared below.
		List documents = DaoFactory.getDao(WorkflDocumentDao2.class).findDocuments(portfolio.getId(), false, this.connection);
		for(WorkflPfStep otherStep : sameActionSteps) {
			if(!this.portfolioStepService.findSharedDocuments(portfolio, documents, step, otherStep).isEmpty()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void assignToCollection(List<WorkflPortfolio> portfolios) throws SQLException, PortalException, ConfigException {
		if(CollectionUtils.isEmpty((Collection) portfolios)) {
			return;
		}
		long start = System.currentTimeMillis();
		WorkflowCollection collection = ServiceLocator.getInstance().getCollectionManager().getWorkflowCollection();
		for(WorkflPortfolio portfolio : portfolios) {
			WorkflPfStep step = this.getCurrentStep(portfolio);
			if(step == null) {
				continue;
			}
			collection.assign(portfolio, step, this.requestContext, this.connection);
		}

		Log.debug("Assigning " + CollectionUtils.size((Collection) portfolios) + " workflow portfolios to a workflow collection took " + (System.currentTimeMillis() - start) + "ms.");
	}

	@Override
	public Map<String, Object> mergePortfolioData(WorkflPortfolio portfolio, Map<String, Object> map) throws ConfigException, SQLException, PortalException {
		Long portfolioId = portfolio.getId();
		if(map == null) {
			map = new HashMap<>();
		}

		map.put("portfolioid", portfolioId);
		map.put("portfolioname", portfolio.getName());
		map.put("portfolionote", portfolio.getNote());
		map.put("workflowcontextid", portfolio.getContextId());
		map.put("workflowcollectionid", portfolio.getWorkflowCollectionId());
		map.put("collectionid", portfolio.getWorkflowCollectionId());
		if(portfolio.getBulkSignProcessId() != null) {
			map.put("bulkSignProcessId", portfolio.getBulkSignProcessId());
		}

		// user details are optional, failures leave them out
		try {
			// A failure for createdby also skips modifiedby, because both share this block. The
			// later blocks are independent.
			map.putAll(this.idProfileService.getUserInfoMap("createdby", portfolio.getCreatedBy()));
			map.putAll(this.idProfileService.getUserInfoMap("modifiedby", portfolio.getModifiedBy()));
		} catch (Exception e) {
		}

		try {
			map.putAll(this.idProfileService.getUserInfoMap("startedby", portfolio.getStarterUserIdId()));
			map.put("startedbyname", portfolio.getStarterName());
		} catch (Exception e) {
		}

		try {
			map.putAll(this.idProfileService.getUserInfoMap("lockedby", portfolio.getLockedBy()));
		} catch (Exception e) {
		}

		try {
			map.putAll(this.idProfileService.getUserInfoMap("managedby", portfolio.getManagedBy()));
		} catch (Exception e) {
		}

		try {
			map.putAll(this.idProfileService.getUserInfoMap("observedby", portfolio.getObservedBy()));
		} catch (Exception e) {
		}

		Long extHash;
		// A SecSignerSession reports its own user ID; other sessions use the session's user ID.
		if(this.session instanceof SecSignerSession) {
			extHash = ((SecSignerSession) this.session).getUserId();
		} else {
			extHash = this.getCurrentUserId();
		}

		map.put("exthash", extHash);
		List<WorkflPfMetaData> metaData = DaoFactory.getDao(MetaDataBo.class).findMetaData(portfolioId, this.getLoggedInUserId(), true, this.connection);
		if(!metaData.isEmpty()) {
			List metaDataMaps = new ArrayList<>();
			for(WorkflPfMetaData data : metaData) {
				metaDataMaps.add(AbstractWorkflowHandler.getMetaDataMap(data));
			}

			map.put("metadata", metaDataMaps);
			Map metaDataValues = MetaDataBo.toKeyValueMap(metaData);
			// Redirect settings apply only when the Enabled metadata value parses as true. A
			// missing value gives null, which parseBoolean treats as false.
			if(Boolean.parseBoolean((String) metaDataValues.get("redirectToApplicationAtWorkflowEnd.Enabled"))) {
				String redirectUrl = (String) metaDataValues.get("redirectToApplicationAtWorkflowEnd.Url");
				String redirectDeclineUrl = (String) metaDataValues.get("redirectToApplicationAtWorkflowEnd.DeclineUrl");
				String redirectName = (String) metaDataValues.get("redirectToApplicationAtWorkflowEnd.Name");
				String redirectMessage = (String) metaDataValues.get("redirectToApplicationAtWorkflowEnd.Message");
				String redirectTimeout = (String) metaDataValues.get("redirectToApplicationAtWorkflowEnd.Timeout");
				if(this.annotationSettingsBuilder.getWorkflowConf(this.getLoggedInUserId()).isEnabled("redirecturl_add_portfolioid")) {
					// For example, portfolio 42 gets the query part "portfolioid=42" appended to
					// both the redirect and the decline URL.
					redirectUrl = RedirectUrl.appendQuery(redirectUrl, "portfolioid=" + portfolioId);
					redirectDeclineUrl = RedirectUrl.appendQuery(redirectDeclineUrl, "portfolioid=" + portfolioId);
				}

				map.put("redirect", Boolean.TRUE);
				map.put("redirecturl", redirectUrl);
				map.put("redirectdeclineurl", redirectDeclineUrl);
				map.put("redirectname", redirectName);
				map.put("redirectmessage", redirectMessage);
				map.put("redirecttimeout", BeanMapper.toInteger(redirectTimeout));
			}
		}

		return map;
	}

	@Override
	public void storePortfolioData(WorkflPortfolio portfolio, Map<String, Object> map) throws SQLException, PortalException, ConfigException {
		if(portfolio.getWorkflowId() != null) {
			Workflow workflow = this.workflowService.getWorkflow(portfolio.getWorkflowId(), this.getLoggedInUserId());
			if(workflow != null) {
				map.put("description", workflow.getDescription());
				map.put("workflowname", workflow.getName());
				map.put("workflownote", workflow.getNote());
				map.put("sigposbyworkfluser", workflow.isSigPosByWorkflowUser());
				if(portfolio.getNote() == null || portfolio.getNote().isEmpty()) {
					map.put("note", workflow.getNote());
				}

				if(!map.containsKey("signerareordered")) {
					map.put("signerareordered", workflow.getSignersOrdered());
				}

				if(!map.containsKey("sigposbysigner")) {
					map.put("sigposbysigner", workflow.isSigPosBySigner());
				}
			}

			List<WorkflClosure> workflowClosures = DaoFactory.getDao(WorkflClosureDao.class).findByWorkflowId(portfolio.getWorkflowId(), this.connection);
			if(!workflowClosures.isEmpty()) {
				List closureMaps = new ArrayList<>(workflowClosures.size());
				for(WorkflClosure closure : workflowClosures) {
					closureMaps.add(BaseDao.toDetailMap(closure));
				}

				map.put("workflowclosures", closureMaps);
			} else {
				map.put("workflowclosures", Collections.emptyList());
			}
		}

		// The portfolio's closures are written under "workflowclosures" in every case. An empty
		// result writes an empty list.
		List<WorkflPfClosure> portfolioClosures = DaoFactory.getDao(ClosureCaller.class).findByPortfolioId(portfolio.getId(), this.connection);
		if(portfolioClosures.isEmpty()) {
			map.put("workflowclosures", Collections.emptyList());
		} else {
			List closureMaps = new ArrayList<>(portfolioClosures.size());
			for(WorkflPfClosure closure : portfolioClosures) {
				closureMaps.add(BaseDao.toDetailMap(closure));
			}

			map.put("workflowclosures", closureMaps);
		}

		map.put("portfoliomanagers", this.getPortfolioManagers(portfolio.getWorkflowId(), portfolio.getId()));
		map.put("portfolioobservers", this.getObserverDetails(portfolio.getId()));
		WorkflowConf conf = this.annotationSettingsBuilder.getWorkflowConf(this.getLoggedInUserId());
		Map<String, Object> closureConfig = new HashMap<>();
		closureConfig.put("closuresallowed", conf.getClosuresAllowed());
		closureConfig.put("archiveemailaddress", conf.getArchiveEmailAddress());
		closureConfig.put("emailaddressonerror", conf.getErrorEmailAddress());
		closureConfig.put("emailaddressoncancel", conf.getCancelEmailAddress());
		map.put("workflowclosureconfig", closureConfig);
	}

	/**
	 * Adds the portfolio's approvals under "workflowapproval" and their data rows under
	 * "workflowapprovaldata". The data rows are fetched in one IN query over all approval IDs.
	 * Nothing is added when there are no approvals, and the data key is omitted when no data rows
	 * exist.
	 */
	public Map<String, Object> addApprovalData(WorkflPortfolio portfolio, Map<String, Object> map) throws SQLException, ConfigException {
		WorkflPfApproval approvalPattern = new WorkflPfApproval();
		approvalPattern.setPortfolioId(portfolio.getId());
		List<WorkflPfApproval> approvals = DaoFactory.getDao(WorkflowApprovalDao.class).find(approvalPattern, this.connection);
		if(!approvals.isEmpty()) {
			WorkflApprovData dataPattern = new WorkflApprovData();
			List<Long> approvalIds = approvals.stream().map(BaseConfig::getId).collect(Collectors.toList());

			try {
				dataPattern.addCondition("workflPfApprovalId", BaseConfig.IN, approvalIds);
			} catch (QueryException e) {
				throw new ConfigException("Error while adding workflPfApprovalId List condition", e);
			}

			List<WorkflApprovData> approvalData = DaoFactory.getDao(ApprovalDataDao.class).find(dataPattern, this.connection);
			List approvalMaps = new ArrayList<>();
			for(WorkflPfApproval approval : approvals) {
				approvalMaps.add(BaseDao.toDetailMap(approval));
			}

			map.put("workflowapproval", approvalMaps);
			if(!approvalData.isEmpty()) {
				map.put("workflowapprovaldata", approvalData.stream().map(BaseDao::toDetailMap).collect(Collectors.toList()));
			}
		}

		return map;
	}

	@Override
	public WorkflowHistory recordHistory(@NotNull WorkflPortfolio portfolio, WorkflPfStep step, @NotNull PortfolioStatus statusEvent, @NotNull Consumer<Callable<Void>> consumer) throws PortalException, ConfigException, SQLException {
		Objects.requireNonNull(portfolio, "Cannot set portfolio to end status. Given portfolio must not be null.");
		Objects.requireNonNull(statusEvent, "Cannot set portfolio to end status. Given workflow portfolio status update event must not be null.");
		Objects.requireNonNull(consumer, "Cannot set portfolio to end status. Given callback consumer must not be null.");
		PortfolioStepBo stepBo = DaoFactory.getDao(PortfolioStepBo.class);
		// The processing user is recorded only for user-triggered events; other events mark the
		// step processed with null.
		Long processedBy = ApplicationSession.isExternalSession(this.session) ? ((SecSignerSession) this.session).getUserId() : this.getCurrentUserId();
		stepBo.markProcessed(step.getId(), statusEvent.isUserAction() ? processedBy : null, this.connection);
		ServiceLocator.getInstance().getCollectionManager().getWorkflowCollection().unassign(portfolio.getId(), step.getId());
		this.changeOwner(portfolio, step.getId(), statusEvent);
		WorkflowHistory history = ServiceLocator.getInstance().getHistoryService().addHistory(portfolio, step, statusEvent, null, null);
		this.callClosures(FinishedPortfolio.of(portfolio, step, statusEvent), consumer);
		this.applyStep(portfolio, step, statusEvent);
		return history;
	}

	@Override
	public void applyStep(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioStatus statusEvent) throws SQLException, ConfigException {
		if(PortfolioTypeUtils.isFinalState(PortfolioTypeUtils.toPortfolioState(statusEvent.getStatus()))) {
			long deleted = DaoFactory.getDao(WorkflowApprovalDao.class).deleteByPortfolioId(portfolio.getId(), this.connection);
			Log.debug("Deleted " + deleted + " workflow approval entries for portfolio with ID '" + portfolio.getId() + "' as portfolio was set into status " + PortfolioTypeUtils.toName(statusEvent.getStatus()));
		}
	}

	/**
	 * For each finished portfolio, closures are looked up only when the org allows them. The
	 * status picks which closure set is wanted. A closure task is queued when any closures are
	 * found, and a status mail task is queued unless the portfolio is a direct signature.
	 */
	public void callClosures(List<FinishedPortfolio> finishedPortfolios, @NotNull Consumer<Callable<Void>> consumer) throws SQLException, ConfigException, PortalException {
		WorkflowConf conf = this.annotationSettingsBuilder.getWorkflowConf(this.getLoggedInUserId());
		ClosureCaller closureDao = DaoFactory.getDao(ClosureCaller.class);
		for(FinishedPortfolio finishedPortfolio : finishedPortfolios) {
			WorkflPortfolio portfolio = finishedPortfolio.getPortfolio();
			WorkflPfStep step = finishedPortfolio.getStep();
			PortfolioStatus statusEvent = finishedPortfolio.getStatus();
			int status = statusEvent.getStatus();
			List closures = null;
			if(BeanMapper.isTrue(conf.getClosuresAllowed())) {
				Boolean finishedClosures = Boolean.FALSE;
				Boolean canceledClosures = Boolean.FALSE;
				// Error statuses select the closures sent on errors, the next branch those sent on
				// rejection. Any other status (a finish) passes both flags as false to
				// findClosures, which then gives all closures.
				if(status == 5 || status == 8 || status == 9 || status == 25 || status == 41) {
					finishedClosures = Boolean.TRUE;
				} else if(status == 4 || status == 33 || status == 19) {
					canceledClosures = Boolean.TRUE;
				}

				Log.info("Call closures for portfolio with ID '" + portfolio.getId() + "' for workflow portfolio status '" + PortfolioTypeUtils.toName(status) + "'.");
				closures = closureDao.findClosures(portfolio.getId(), finishedClosures, canceledClosures, this.connection);
				if(closures.isEmpty()) {
					Log.debug("No closures defined for for portfolio with ID '" + portfolio.getId() + "' for workflow portfolio status '" + PortfolioTypeUtils.toName(status) + "'.");
				}
			} else {
				Log.info("Closures have been disable in the workflow configuration. No closures will be called for workflow portfolio status '" + PortfolioTypeUtils.toName(status) + "'.");
			}

			WorkflowMailer mailer = new WorkflowMailer(conf, this.session);
			if(CollectionUtils.isNotEmpty((Collection) closures)) {
				consumer.accept(mailer.closureTask(closures, statusEvent, portfolio, step));
			}

			if(BeanMapper.isTrue(portfolio.getDirectSignature())) {
				Log.debug("Will not inform signer and workflow starter of finished/canceled workflow as it is a direct signature");
				continue;
			}
			consumer.accept(mailer.portfolioStatusTask(portfolio, step, statusEvent));
		}
	}

	@Override
	public WorkflPortfolio changeOwner(@NotNull WorkflPortfolio portfolio, Long stepId, PortfolioStatus statusEvent) throws PortalException, ConfigException, SQLException {
		Objects.requireNonNull(portfolio, "Cannot update portfolio status. Portfolio is null.");
		int status = statusEvent.getStatus();
		int portfolioState = PortfolioTypeUtils.toPortfolioState(status);
		String message = statusEvent.getMessage();
		Log.debug("Update portfolio with ID '" + portfolio.getId() + "' status to " + PortfolioTypeUtils.toName(status) + " and to portfolio state " + PortfolioTypeUtils.toName(portfolioState) + ".");
		Long currentUserId = this.getCurrentUserId();
		Date now = new Date();
		List<String> nullColumns = new ArrayList<>();
		WorkflPortfolio values = new WorkflPortfolio();
		values.setDateChanged(now);
		values.setStatus(Integer.valueOf(status));
		if(status == 2 || status == 24) {
			values.setStarterUserIdId(currentUserId);
			values.setStartDate(now);
		}

		values.setPortfolioState(Integer.valueOf(portfolioState));
		// An empty message clears the stored status message through the null-field list rather
		// than leaving the old text in place.
		if(StringUtils.isEmpty(message)) {
			nullColumns.add("statusMsg");
		} else {
			// Longer messages are cut by StringUtils.truncate with a width of 1023.
			values.setStatusMsg(StringUtils.truncate(message, 1023));
		}

		if(ApplicationSession.isExternalSession(this.session)) {
			values.setModifiedBy(((SecSignerSession) this.session).getUserId());
		} else {
			values.setModifiedBy(currentUserId);
		}

		if(stepId != null) {
			values.setCurrentStepId(stepId);
		}

		if(!nullColumns.isEmpty()) {
			values.setNullFields(nullColumns.toArray(new String[0]));
		}

		WorkflPortfolio pattern = new WorkflPortfolio();
		pattern.setId(portfolio.getId());

		try {
			// values carries the columns to set and pattern selects the row by ID only.
			long updated = DaoFactory.getDao(PortfolioNameBo.class).update(values, pattern, this.connection);
			if(updated != 1L) {
				throw new SQLException("Updated " + updated + " entries in table WorkflPortfolio for portfolio with ID '" + portfolio.getId() + "'. Must be exactly one!");
			}
		} catch (QueryException e) {
			throw new SQLException("Cannot update portfolio with ID '" + portfolio.getId() + "'", e);
		}

		return this.loadPortfolio(portfolio.getId(), false);
	}

	/**
	 * Adds one restriction per recognized filter to the pattern; unknown keys are ignored. A null
	 * pattern is a no-op, and a pattern without an org ID is rejected. WorkflowId -2 selects
	 * portfolios of unpublished workflows in the session org, and WorkflPfStatusId -1 adds no
	 * restriction.
	 */
	public void applyFilters(Set<PortfolioFilter<?>> filters, WorkflPortfolio pattern) throws PortalException, QueryException {
		if(pattern == null) {
			return;
		}

		if(pattern.getOrgId() == null) {
			throw new PortalException("The workflow portfolio pattern has not orgId set.");
		}

		if(CollectionUtils.isNotEmpty(filters)) {
			for(PortfolioFilter<?> filter : filters) {
				switch(filter.getKey()) {
				case "WorkflowId": {
					WorkflPortfolio filterPattern = new WorkflPortfolio();
					// The -2 value is replaced by a subquery returning the IDs of the org's
					// unpublished workflows.
					if(filter.getValue().equals(-2L)) {
						Workflow workflowSelect = new Workflow();
						workflowSelect.setId(Long.valueOf(1L));
						Workflow workflowPattern = new Workflow();
						workflowPattern.setPublished(Boolean.FALSE);
						workflowPattern.setTableName("Workflow");
						workflowPattern.setOrgId(this.getLoggedInUserId());
						workflowPattern.setSelectPattern(workflowSelect);
						filterPattern.addCondition("workflowId", BaseConfig.IN, workflowPattern);
					} else {
						filterPattern.setWorkflowId((Long) filter.getValue());
					}

					pattern.addRestriction(filterPattern);
					break;
				}
				case "WorkflPfStatusId":
					if(!filter.getValue().equals(-1L)) {
						int status = ((Long) filter.getValue()).intValue();
						WorkflPortfolio filterPattern = new WorkflPortfolio();
						// 6 and 7 are portfolio states, all other values are statuses
						if(6 != status && 7 != status) {
							filterPattern.setStatus(Integer.valueOf(status));
						} else {
							filterPattern.setPortfolioState(Integer.valueOf(status));
						}

						pattern.addRestriction(filterPattern);
					}
					break;
				case "WorkflowName": {
					WorkflPortfolio filterPattern = new WorkflPortfolio();
					filterPattern.setColumnFunction("name", BaseConfig.LOWER);
					// Case-insensitive substring match. For example, "Lease" becomes the pattern
					// "%lease%" compared against the lowercased name.
					filterPattern.addCondition("name", BaseConfig.LIKE, "%" + filter.getValue().toString().toLowerCase() + "%");
					pattern.addRestriction(filterPattern);
					break;
				}
				default:
					break;
				}
			}
		}
	}

	@Override
	public int compareDocuments(@NotNull WorkflPortfolio portfolio, @NotNull WorkflDocument oldDocument, @NotNull WorkflDocument newDocument) throws ConfigException, SQLException {
		Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
		Objects.requireNonNull(oldDocument, "Given old document must not be null.");
		Objects.requireNonNull(newDocument, "Given new document must not be null.");
		int newPageCount = comparePageCounts(oldDocument, newDocument);
		if(newPageCount == -1) {
			return 0;
		}
		List<WflPfDocSigAnnot> annotations = new DocSigAnnotBo(this.requestContext, null).findByDocumentId(oldDocument.getId(), this.connection);
		return this.countLaterPageAnnotations(annotations, newPageCount);
	}

	// deletes the annotations placed on pages beyond the given page count and returns their number
	private final int countLaterPageAnnotations(@NotNull List<WflPfDocSigAnnot> annotations, int pageCount) throws ConfigException {
		Objects.requireNonNull(annotations, "Given annotations list must not be null.");
		DocSigAnnotBo annotationBo = new DocSigAnnotBo(this.requestContext, null);
		int deleted = 0;
		for(WflPfDocSigAnnot annotation : annotations) {
			String annotationString = annotation.getAnnotation();

			Map values;
			try {
				values = PdfAnnotationDeserializer.deserialize(annotationString).asMap();
			} catch (TypeMismatchException e) {
				throw new ConfigException("Error while parsing sigannotation string: ", e);
			}

			if(values.containsKey("page")) {
				int page = ((Long) values.get("page")).intValue();
				// The stored page is zero-based, so it is incremented before comparing. For
				// example, with a page count of 3, page index 3 (page 4) is deleted and index 2 is
				// kept.
				if(++page > pageCount) {
					annotationBo.delete(annotation.getId(), this.connection);
					deleted++;
				}
			}
		}

		return deleted;
	}

	// returns the page count of the new document if it has fewer pages than the old one, else -1
	private static int comparePageCounts(@NotNull WorkflDocument oldDocument, @NotNull WorkflDocument newDocument) throws ConfigException {
		Objects.requireNonNull(oldDocument, "Given old document must not be null.");
		Objects.requireNonNull(newDocument, "Given new document must not be null.");

		try {
			// The old document's in-memory content is used when non-empty; otherwise its original
			// content is loaded. The new document's content is always loaded.
			PdfContext oldPdf = new PdfContext(oldDocument.getContent() != null && oldDocument.getContent().length > 0 ? oldDocument.getContent() : WorkflDocumentDao2.loadOriginalContent((DocumentRecord) oldDocument));
			PdfContext newPdf = new PdfContext(WorkflDocumentDao2.loadContent((DocumentRecord) newDocument));
			int oldPageCount = oldPdf.getPageCount();
			int newPageCount = newPdf.getPageCount();
			// For example, old 5 pages and new 3 gives 3. Old 3 and new 5, or equal counts, give
			// -1.
			if(oldPageCount > newPageCount) {
				return newPageCount;
			}
			return -1;
		} catch (PdfException | ParseException e) {
			throw new ConfigException("Error while parsing document: ", e);
		}
	}

	@Override
	public void savePortfolioSteps(Long portfolioId, List<WorkflPfStep> steps, List<WorkflDocument> documents) throws SQLException, PortalException, ConfigException {
		WorkflPortfolio portfolio = this.getPortfolio(portfolioId);
		Map<Long, WorkflDocPattern> documentPatterns = new HashMap<>();
		StepSignerLoader signerLoader = DaoFactory.getDao(StepSignerLoader.class);
		DocumentPatternDao patternDao = DaoFactory.getDao(DocumentPatternDao.class);
		DocSigAnnotBo annotationBo = DaoFactory.getDao(DocSigAnnotBo.class);

		for(WorkflPfStep step : steps) {
			List<WflPfStepSigner> signers = signerLoader.findByStep(step.getId(), portfolioId, this.connection);
			if(signers.isEmpty()) {
				throw new PortalException("Found no portfolio tep signer in database for workflow portfolio step with ID '" + step.getId() + "'.", 404);
			}

			if(CollectionUtils.isEmpty((Collection) DownloadFactory.visibleDocuments(documents, portfolio, step.getId(), true, false, this.requestContext, this.connection))) {
				throw new PortalException("Cannot start workflow portfolio. In workflow portfolio step with ID '" + step.getId() + "' with signer '" + StepSignerLoader.signerNames(signers) + "' no document is visible or signable.", 409);
			}

			if(signers.stream().anyMatch(signer -> signer.getSignerType().intValue() == 3) && !CollectionUtils.isEmpty((Collection) documents)) {
				for(WorkflDocument document : documents) {
					if(document.getPatternId() != null) {
						// Document patterns are cached across steps, so each pattern ID is loaded
						// once per call.
						WorkflDocPattern documentPattern = documentPatterns.get(document.getPatternId());
						if(documentPattern == null) {
							documentPattern = patternDao.findById(document.getPatternId(), this.connection);
							documentPatterns.put(documentPattern.getId(), documentPattern);
						}

						if(documentPattern.isExternalViewAllowed() && documentPattern.isExternalSignAllowed()) {
							continue;
						}

						WflPfDocSigAnnot annotationPattern = new WflPfDocSigAnnot();
						annotationPattern.setStepId(step.getId());
						annotationPattern.setDocumentId(document.getId());
						if(annotationBo.count(annotationPattern, this.connection) > 0L) {
							throw new PortalException("Cannot start workflow. Document '" + document.getFileName() + "' is restricted by document pattern. But a signature position was set for an external signer '" + StepSignerLoader.signerNames(signers) + "'.", 409);
						}
					}
				}
			}
		}
	}

	@Override
	public void savePortfolioStepsWithId(Long portfolioId, List<WorkflPfStep> steps, List<WorkflDocument> documents, Long orgId) throws SQLException, PortalException, ConfigException {
		WorkflowConf conf = this.annotationSettingsBuilder.getWorkflowConf(orgId);
		if(!WorkflowConfigService.isAnySameSignerForbidden(conf)) {
			return;
		}

		WorkflPortfolio portfolio = this.getPortfolio(portfolioId);
		Map<Object, WorkflPfStep> stepsByUser = new HashMap<>();
		Map<Object, WorkflPfStep> stepsByExternalSigner = new HashMap<>();
		StepRequirementDao requirementDao = new StepRequirementDao(this.requestContext, null);
		for(WorkflPfStep step : steps) {
			Long actionType = this.portfolioStepService.getActionType(step.getRequirementId());
			if(!WorkflowConfigService.isSameSignerForbidden(conf, actionType.intValue())) {
				continue;
			}

			// For example, if user 7 signs in step A and again in step B with the same action
			// type, and both steps share a document, the second occurrence throws.
			for(WflPfStepSigner signer : this.portfolioStepService.getStepSigners(step, orgId)) {
				SignerTypeCheck roles = new SignerTypeCheck(signer.getSignerType().intValue());
				WorkflPfStep otherStep = null;
				if(signer.getSecSignIdId() != null) {
					if(stepsByUser.get(signer.getSecSignIdId()) != null) {
						otherStep = stepsByUser.get(signer.getSecSignIdId());
						if(BeanMapper.isTrue(signer.isGroupSigner()) && BeanMapper.isEqual(otherStep.getId(), step.getId())) {
							continue;
						}
					} else {
						stepsByUser.put(signer.getSecSignIdId(), step);
					}
				} else if(roles.isExternal()) {
					if(stepsByExternalSigner.get(signer.getUsername()) != null) {
						otherStep = stepsByExternalSigner.get(signer.getUsername());
						if(BeanMapper.isTrue(signer.isGroupSigner()) && BeanMapper.isEqual(otherStep.getId(), step.getId())) {
							continue;
						}
					} else {
						stepsByExternalSigner.put(signer.getUsername(), step);
					}
				}

				if(otherStep != null) {
					Long otherActionType = requirementDao.getActionTypeId(otherStep.getRequirementId(), this.connection);
					if(actionType.equals(otherActionType) && CollectionUtils.isNotEmpty((Collection) this.portfolioStepService.findSharedDocuments(portfolio, documents, step, otherStep))) {
						throw new PortalException("The " + (roles.isExternal() ? "external signer" : "user") + " '" + signer.getUsername() + "' for action '" + AnnotationTypeUtil.getActionName(actionType.intValue()) + "' was assigned as a signer for '" + AnnotationTypeUtil.getActionName(otherActionType.intValue()) + "' in another step. This is not allowed according the workflow config.", 400);
					}
				}
			}
		}
	}

	@Override
	public void updatePortfolioLink(Long portfolioId, Long stepId, Long orgId) throws SQLException, PortalException, ConfigException {
		if(!WorkflowConfigService.isAnySameSignerForbidden(this.annotationSettingsBuilder.getWorkflowConf(orgId))) {
			return;
		}

		List<WorkflDocument> documents = DaoFactory.getDao(WorkflDocumentDao2.class).findDocuments(portfolioId, false, this.connection);
		List<WorkflPfStep> steps = DaoFactory.getDao(PortfolioStepBo.class).getSteps(portfolioId, this.connection);
		if(steps.isEmpty()) {
			throw new PortalException("Cannot check portfolio step list for same signer. The portfolio with ID '" + portfolioId + "' does not have any workflow portfolio steps.", 500);
		}

		if(steps.stream().noneMatch(step -> step.getId().equals(stepId))) {
			throw new PortalException("Cannot check portfolio step list for same signer. The portfolio step with ID '" + stepId + "' does not belong to the portfolio with ID '" + portfolioId + "'.", 500);
		}

		this.savePortfolioStepsWithId(portfolioId, steps, documents, orgId);
	}

	@Override
	public Map<String, Object> getPortfolioInfo(Long portfolioId, Long stepId) throws SQLException, PortalException, ConfigException {
		if(stepId == null) {
			return this.getAnnotationsForPortfolio(portfolioId);
		}
		WorkflPortfolio portfolio = this.getPortfolio(portfolioId);
		WorkflPfStep step = this.getStep(stepId);
		Map<String, Object> annotationsByDocument = new LinkedHashMap<>();
		Map<?, ? extends Collection<WflPfDocSigAnnot>> annotations = this.portfolioStepService.getDocSigAnnotations(portfolio, step);
		if(annotations != null) {
			for(Map.Entry<?, ? extends Collection<WflPfDocSigAnnot>> entry : annotations.entrySet()) {
				List annotationMaps = new ArrayList<>();
				for(WflPfDocSigAnnot annotation : entry.getValue()) {
					annotationMaps.add(DocSigAnnotBo.annotationToMap(annotation));
				}

				annotationsByDocument.put(String.valueOf(entry.getKey()), annotationMaps);
			}
		}

		return annotationsByDocument;
	}

	public Map<String, Object> getAnnotationsForPortfolio(Long portfolioId) throws SQLException, PortalException, ConfigException {
		WorkflPortfolio portfolio = this.getPortfolio(portfolioId);
		List<WorkflPfStep> steps = DaoFactory.getDao(PortfolioStepBo.class).getSteps(portfolioId, this.connection);
		if(steps.isEmpty()) {
			return Collections.emptyMap();
		}
		List<Map<?, ? extends Collection<WflPfDocSigAnnot>>> stepAnnotations = new ArrayList<>();
		for(WorkflPfStep step : steps) {
			stepAnnotations.add(this.portfolioStepService.getDocSigAnnotations(portfolio, step));
		}

		Map<String, Object> annotationsByDocument = new LinkedHashMap<>();
		// The annotations of all steps are flattened and grouped by document ID. Document order
		// follows the grouping map, not step order.
		Map<?, List<WflPfDocSigAnnot>> groupedAnnotations = stepAnnotations.stream()
				.flatMap(annotations -> annotations.values().stream().flatMap(Collection::stream))
				.collect(Collectors.groupingBy(WflPfDocSigAnnot::getDocumentId));
		if(groupedAnnotations != null) {
			for(Map.Entry<?, List<WflPfDocSigAnnot>> entry : groupedAnnotations.entrySet()) {
				List annotationMaps = new ArrayList<>();
				for(WflPfDocSigAnnot annotation : entry.getValue()) {
					annotationMaps.add(DocSigAnnotBo.annotationToMap(annotation));
				}

				annotationsByDocument.put(String.valueOf(entry.getKey()), annotationMaps);
			}
		}

		return annotationsByDocument;
	}

	@Override
	public Map<String, Object> getPortfolioDetails(Long portfolioId, Long stepId) throws PortalException, SQLException, ConfigException {
		WorkflPortfolio portfolio = this.getPortfolio(portfolioId);
		Long currentUserId = this.getCurrentUserId();
		boolean managerView = portfolio.isStarter(currentUserId) || !this.documentResolver.isPortfolioAccessible(portfolio, currentUserId);
		WorkflPfStep step = this.portfolioStepService.getAccessibleStep(portfolio, stepId, currentUserId, managerView);
		List<WorkflDocument> documents = DaoFactory.getDao(WorkflDocumentDao2.class).findDocuments(portfolio.getId(), false, this.connection);
		if(portfolio.getBulkSignProcessId() != null && step != null) {
			List signableDocumentIds = this.portfolioStepService.getSignableDocumentIds(step.getId());
			if(CollectionUtils.isEmpty((Collection) signableDocumentIds)) {
				throw new PortalException("There is no workflowdocument to be signed by the signer");
			}

			documents = documents.stream().filter(document -> signableDocumentIds.contains(document.getId())).collect(Collectors.toList());
		}

		Log.debug("Get portfolio details for portfolio with ID '" + portfolio.getId() + "'.");
		Map<String, Object> details = new LinkedHashMap<>(BaseDao.toDetailMap(portfolio));
		this.mergePortfolioData(portfolio, details);
		if(PortfolioNameBo.isApprovalWorkflow(portfolio)) {
			this.addApprovalData(portfolio, details);
		}

		// The key is always present; it stays null unless the config shows the next signer, a step
		// is known, the session is not external and the portfolio has not ended.
		details.put("nextsigner", null);
		if(BeanMapper.isTrue(this.annotationSettingsBuilder.getWorkflowConf(this.getLoggedInUserId()).isNextSignerShown()) && step != null && !ApplicationSession.isExternalSession(this.session) && !PortfolioTypeUtils.isEnded(portfolio.getPortfolioState().intValue())) {
			WorkflPfStep nextStep = this.portfolioStepService.getNextStep(portfolio, step);
			if(nextStep != null) {
				details.put("nextsigner", this.portfolioStepService.getStepSignerDetails(nextStep, portfolio));
			}
		}

		// Passing stepId != null as visibleOnly narrows documents to what the step may see;
		// without a step, that narrowing is off.
		List visibleDocuments = DownloadFactory.visibleDocuments(documents, portfolio, stepId, stepId != null, false, this.requestContext, this.connection);
		List docs = new LinkedList<>();
		if(visibleDocuments != null) {
			for(DocumentRecord document : (List<DocumentRecord>) visibleDocuments) {
				if(!portfolioId.equals(document.getWorkflPortfolioId())) {
					throw new PortalException("Found workflow document which does not belong to the portfolio with ID '" + portfolioId + "'.");
				}

				docs.add(DocumentRecord.toMap(document));
			}
		}

		details.put("docs", docs);
		this.storePortfolioData(portfolio, details);
		List<Long> stepIds = new ArrayList<>();
		List<WorkflPfStep> portfolioSteps = this.portfolioStepService.getPortfolioSteps(portfolio.getId());
		if(!portfolioSteps.isEmpty()) {
			stepIds = portfolioSteps.stream().map(BaseConfig::getId).collect(Collectors.toList());
			// For portfolios without dynamic steps, a requested or current step outside the step
			// list is rejected with 400.
			if(!PortfolioNameBo.hasDynamicSteps(portfolio)) {
				Long requestedStepId = stepId;
				if(requestedStepId == null) {
					requestedStepId = portfolio.getCurrentStepId();
				}

				if(requestedStepId != null && !stepIds.contains(requestedStepId)) {
					throw new PortalException("Portfolio details are requested for portfolio with ID '" + portfolio.getId() + " and workflow portfolio step with ID '" + requestedStepId + "' which does not belong to the portfolios workflow.", 400);
				}
			}
		}

		details.put("steps", stepIds);
		details.put("processedsteps", this.portfolioStepService.getProcessedSteps(portfolio.getId()));
		if(stepId == null) {
			details.put("workflowstepid", null);
			details.put("workflowstep", null);
		} else {
			WorkflPfStep requestedStep = this.getStep(stepId);
			// The OTP and password checks apply only when the user is the current signer of the
			// requested step. Other viewers get the step details without them.
			if(this.portfolioStepService.isCurrentSigner(portfolio, this.getCurrentUserId(), requestedStep)) {
				Log.debug("Check workflow step access for portfolio with ID '" + portfolioId + "' and current process workflow step with ID '" + requestedStep.getId() + "'.");
				if(this.workflowAccessChecker.isOtpStepAccessRequired(portfolio, requestedStep)) {
					throw new PortalException("User must authenticate with an OTP first.", 485);
				}

				if(this.workflowAccessChecker.isPasswordStepAccessRequired(portfolio, requestedStep)) {
					throw new PortalException("User must authenticate with a password first.", 486);
				}

				portfolio.setCurrentStep(requestedStep);
			}

			if(requestedStep.isSigPosBySigner()) {
				details.put("sigposbysigner", Boolean.TRUE);
			}

			details.put("workflowstepid", requestedStep.getId());
			details.put("workflowstep", this.portfolioStepService.getStepDetails(requestedStep, portfolio));
			ServiceLocator.getInstance().getPortfolioReadService().markAsRead(Collections.singletonList(portfolio));
		}

		details.put("workflowcollectionid", portfolio.getWorkflowCollectionId());
		details.put("collectionid", portfolio.getWorkflowCollectionId());
		return details;
	}

	@Override
	public List<Map<String, Object>> getPortfolioManagers(Long workflowId, Long portfolioId) throws SQLException, PortalException, ConfigException {
		if(workflowId == null && portfolioId == null) {
			throw new PortalException("Cannot get portfolio manager details list. Workflow ID and portfolio ID is null.");
		}
		List managers;
		if(portfolioId == null) {
			WorkflowManager managerPattern = new WorkflowManager();
			managerPattern.setWorkflowId(workflowId);
			managers = DaoFactory.getDao(WorkflowManagerDao.class).find(managerPattern, this.connection);
		} else {
			managers = DaoFactory.getDao(ManagerRepo.class).findByPortfolio(portfolioId, this.connection);
		}

		return this.buildManagerObserverDetails(managers);
	}

	@Override
	public List<Map<String, Object>> getPortfolioObservers(Long workflowId, Long portfolioId) throws SQLException, PortalException, ConfigException {
		if(workflowId == null && portfolioId == null) {
			throw new PortalException("Cannot get details list. Workflow ID and portfolio ID are both null.");
		}
		List observers;
		if(portfolioId == null) {
			WorkflowObserver observerPattern = new WorkflowObserver();
			observerPattern.setWorkflowId(workflowId);
			observers = DaoFactory.getDao(WorkflowObserverDao.class).find(observerPattern, this.connection);
		} else {
			WorkflPfObserver observerPattern = new WorkflPfObserver();
			observerPattern.setPortfolioId(portfolioId);
			observers = DaoFactory.getDao(ObserverRepo.class).find(observerPattern, this.connection);
		}

		return this.buildManagerObserverDetails(observers);
	}

	public List<Map<String, Object>> getObserverDetails(Long portfolioId) throws SQLException, PortalException, ConfigException {
		if(portfolioId == null) {
			throw new PortalException("Cannot get portfolio observer details list. Portfolio ID is null.");
		}
		WorkflPfObserver observerPattern = new WorkflPfObserver();
		observerPattern.setPortfolioId(portfolioId);
		return this.buildManagerObserverDetails(DaoFactory.getDao(ObserverRepo.class).find(observerPattern, this.connection));
	}

	/**
	 * Turns manager or observer rows into name and type maps. The first set field among user, user
	 * group, contact directory group and generic group decides the entry. Rows with none of them
	 * are skipped. A missing user or user group throws, and a contact directory lookup failure
	 * becomes a ConfigException.
	 */
	private final List<Map<String, Object>> buildManagerObserverDetails(List<? extends UserAssignment> entries) throws SQLException, PortalException, ConfigException {
		List<Map<String, Object>> details = new LinkedList<>();
		for(UserAssignment entry : entries) {
			Map<String, Object> map = new HashMap<>();
			if(entry.getUserIdId() != null) {
				SecSignID secSignId = this.secSignIdService.findSecSignIdByUserIdId(entry.getUserIdId(), this.getLoggedInUserId());
				if(secSignId == null) {
					throw new PortalException("Could not find workflow manager/observer user for useridid '" + entry.getUserIdId() + "'");
				}

				map.put("name", secSignId.getSecSignId());
				map.put("user_type", "user");
				WorkflStepSigner signer = this.idProfileService.fillSigner(secSignId.getSecSignId(), this.getLoggedInUserId(), new WorkflStepSigner());
				// The mobile phone number is cleared before the signer details are put into the
				// map.
				signer.setMobilePhoneNr(null);
				map.put("manager", this.buildSignerMap(signer));
			} else if(entry.getUserGroupId() != null) {
				UserGroup group = this.userLoginService.findUserGroup(entry.getUserGroupId(), this.getLoggedInUserId());
				if(group == null) {
					throw new PortalException("Could not find workflow manager/observer user group for group id '" + entry.getUserGroupId() + "'");
				}

				map.put("name", group.getName());
				map.put("user_type", "group");
			} else if(entry.getContactDirGroupId() != null) {
				ContactDirGroup group;
				try {
					group = this.contactDirectoryGroupService.getContactDirGroup(entry.getContactDirGroupId());
				} catch (PortalException e) {
					throw new ConfigException("Error while trying to get contact directory group " + entry.getContactDirGroupId(), e);
				}

				map.put("name", group.getName());
				map.put("user_type", "group");
				map.put("contactdirectory", "true");
			} else if(entry.getGenericUserGroupId() != null) {
				map.put("name", DaoFactory.getDao(GenericUserGroupMapper.class).findNameById(entry.getGenericUserGroupId(), this.connection));
				map.put("user_type", "group");
				map.put("generic", "true");
			}

			if(!map.isEmpty()) {
				details.add(map);
			}
		}

		return details;
	}

	private final Map<String, Object> buildSignerMap(WorkflStepSigner signer) {
		Map<String, Object> map = BaseDao.toMap(signer, true, true);
		map.put("signerid", signer.getId());
		map.putAll(this.idProfileService.getSignerInfoMap(signer));
		return map;
	}

	private final WorkflPfStep getStep(Long stepId) throws SQLException, PortalException {
		return this.portfolioStepService.findPortfolioStep(stepId);
	}

	private final Long getCurrentUserId() {
		return this.session.getUserIdId();
	}

	/**
	 * Returns the session's org ID. Every org comparison and org-scoped query in this class uses
	 * it.
	 */
	private final Long getLoggedInUserId() {
		return this.session.getOrgId();
	}
}
