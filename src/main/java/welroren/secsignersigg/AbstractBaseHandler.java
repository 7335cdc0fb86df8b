package welroren.secsignersigg;

import welroren.workflow.bo.WorkflProtConf;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Callable;
import welroren.pdf.PDFAnnotationDataItem;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;

/**
 * <p>The base of the signature portal's request handlers (the workflow builder and the portal
 * pages): a REST handler whose request also names values by path segments
 * ("Portfolio/5/WorkflowStep/7": "Portfolio" is 5), with the session, the workflow objects it loads
 * and the checks of the user's access to them.
 *
 * <p>A page fills its values ({@link #params}) in {@link #populateData}; a POST runs its
 * {@link #checkPrimary} action, a DELETE its {@link #checkSecondary} action; its HTML is
 * {@link #renderHtml()}.
 */
public abstract class AbstractBaseHandler extends AbstractRestHandler
{
	/** The values of the page (its template's placeholders). */
	protected Map<String, Object> params = new LinkedHashMap<>();

	/** The status the handler reports (part of the answer). */
	protected Map<String, Object> statusMap = result;

	/** The values of the page, as the pages name them: {@link #params}. */
	protected Map<String, Object> pageData = params;

	/** The REST methods of a page unless it names its own: it is read (GET). */
	protected static final Set<Integer> allowedStates = Set.of(GET);

	// ---- the hooks of the pages

	/** Reads what the page shows into {@link #params}. */
	protected abstract void populateData(RequestContext ctx, Connection connection) throws SQLException, ConfigException, PortalException;

	/** The page's primary action (POST). */
	protected abstract void checkPrimary(RequestContext ctx, Connection connection) throws PortalException;

	/** The page's secondary action (DELETE). */
	protected abstract void checkSecondary(RequestContext ctx, Connection connection) throws PortalException;

	/** The portfolio states the page may be opened in. */
	protected abstract Set<Integer> getAllowedStates();

	/** The handler the session is handed to. */
	public abstract SessionHandler getHandler(Connection connection);

	/** Whether the request comes from an external signer's session. */
	public abstract boolean isExternalSignSession();

	/** The page's HTML: its view, unless the page builds it otherwise. */
	public StringBuilder renderHtml()
	{
		return getViewHtml();
	}

	/** The page's view; none unless the page has one. */
	public StringBuilder getViewHtml()
	{
		return null;
	}

	@Override
	public SessionHandler createPage(Connection connection)
	{
		return getHandler(connection);
	}

	@Override
	protected void load(RequestContext context, Connection connection) throws SQLException, ConfigException, PortalException
	{
		populateData(context, connection);
		result.putAll(params);
	}

	@Override
	protected void handlePost(RequestContext context, Connection connection) throws SQLException, ConfigException, PortalException
	{
		populateData(context, connection);
		// The action runs after populateData, so it sees the loaded values and may still change
		// params before they are copied into the answer.
		checkPrimary(context, connection);
		result.putAll(params);
	}

	@Override
	protected void handleDelete(RequestContext context, Connection connection) throws SQLException, ConfigException, PortalException
	{
		populateData(context, connection);
		checkSecondary(context, connection);
		result.putAll(params);
	}

	// ---- the request

	/** The segments of the request's path. */
	protected List<String> getPathParts()
	{
		List<String> parts = new ArrayList<>();
		// Empty segments from leading, trailing or doubled slashes are dropped, so "/a//b/" gives
		// [a, b].
		for (String part : getPath().split("/"))
		{
			if (!part.isEmpty())
			{
				parts.add(part);
			}
		}
		return parts;
	}

	/** The path segment after the segment with the name, or null. */
	private String getPathValue(String name)
	{
		List<String> parts = getPathParts();
		int i = parts.indexOf(name);
		// This is the segment after the first occurrence of the name. For
		// "Portfolio/5/WorkflowStep/7", "Portfolio" gives "5"; a name that is the last segment
		// gives null.
		return i >= 0 && i + 1 < parts.size() ? parts.get(i + 1) : null;
	}

	/**
	 * The value of the first of the names that the path (the segment after the name), the query or
	 * the body has, or null.
	 */
	@Override
	protected String getParam(String... names)
	{
		// Names are tried in order, and for each name the path comes before the query and body. So
		// an earlier name found in the query beats a later name found in the path.
		for (String name : names)
		{
			String value = getPathValue(name);
			if (value != null)
			{
				return value;
			}
			value = super.getParam(name);
			if (value != null)
			{
				return value;
			}
		}
		return null;
	}

	/** Whether the path has a segment with the name, or the query or the body a parameter. */
	@Override
	protected boolean hasParam(String name)
	{
		// A path segment with the name counts even when no value follows it.
		return getPathParts().contains(name) || super.hasParam(name);
	}

	/** Whether the request has one of the parameters (or path segments). */
	protected boolean hasParam(String... names)
	{
		return hasFlag(names);
	}

	/** Whether the request's "action" parameter names one of the actions. */
	protected boolean hasAction(String... actions)
	{
		List<String> requested = getListParam("action");
		for (String action : actions)
		{
			if (requested.contains(action))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The entry of the map as a flag (Boolean, or text "true", "1", "on", "yes"); false where the
	 * map has none (its callers take it as a boolean).
	 */
	protected static Boolean getBooleanParam(String name, Map<String, ?> map)
	{
		Object value = map == null ? null : map.get(name);
		if (value == null)
		{
			return Boolean.FALSE;
		}
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		// The text is trimmed and lower-cased before matching: " Yes" is true, while "0", "false"
		// and any other text are false.
		String text = value.toString().trim().toLowerCase(Locale.ROOT);
		return text.equals("true") || text.equals("1") || text.equals("on") || text.equals("yes");
	}

	/** The entry of the map as a number, or null. */
	protected static Long getLongEntry(String name, Map<String, ?> map)
	{
		Object value = map == null ? null : map.get(name);
		// A Long is returned as it is, and a missing entry stays null.
		if (value == null || value instanceof Long)
		{
			return (Long) value;
		}
		if (value instanceof Number)
		{
			// Other number types are narrowed by longValue, so 2.7 gives 2.
			return ((Number) value).longValue();
		}
		String text = value.toString().trim();
		// Blank text counts as no entry. Other text that is no number is refused with an
		// IllegalArgumentException.
		if (text.isEmpty())
		{
			return null;
		}
		try
		{
			return Long.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("The entry '" + name + "' is not a number: " + text, e);
		}
	}

	/** The entry of the map as an integer, or null. */
	protected static Integer getIntegerParam(String name, Map<String, ?> map)
	{
		Long value = getLongEntry(name, map);
		return value == null ? null : Integer.valueOf(value.intValue());
	}

	/**
	 * The phone number of the map: the entries "name" + "countrycode" and "name" + "trailing" if
	 * both are there, else the entry with the name in international form; null if there is none.
	 */
	protected static PhoneNumber getPhoneParam(String name, Map<String, ?> map)
	{
		if (map == null)
		{
			return null;
		}
		Object countryCode = map.get(name + "countrycode");
		Object trailing = map.get(name + "trailing");
		// The split form is used only when both parts are non-blank. Otherwise the single entry is
		// read, and a blank one gives null.
		if (countryCode != null && trailing != null && !countryCode.toString().isBlank() && !trailing.toString().isBlank())
		{
			return PhoneNumber.build(countryCode.toString(), trailing.toString());
		}
		Object number = map.get(name);
		return number == null || number.toString().isBlank() ? null : PhoneNumber.parse(number.toString());
	}

	// ---- the session

	/** The session of the request's user, or null. */
	@Override
	public ApplicationSession getSession()
	{
		return session;
	}

	/** A description of the session for messages, e.g. "session 'a1b2' of user 5". */
	protected String getSessionDescription()
	{
		if (session == null)
		{
			return "no session";
		}
		if (session instanceof SecSignerSession)
		{
			// An external signer has no user id, so the signer is named by the e-mail address.
			return "external signer session '" + session.getSessionId() + "' of '" + ((SecSignerSession) session).getEmailAddress() + "'";
		}
		return "session '" + session.getSessionId() + "' of user " + session.getUserIdId();
	}

	/** The address of the request's client, for the history. */
	protected String getClientInfo()
	{
		return getClientAddress() == null ? null : getClientAddress().getHostAddress();
	}

	/** The request thread's database context, for DAOs. */
	protected DbContext getDbContext()
	{
		return getSessionContext();
	}

	/**
	 * The session of an external signer for the secret: the one opened before for it (restored), or
	 * a new one for the step signer the secret names.
	 *
	 * @param sessionId the id of the new session; a new one if null
	 * @param secret    the secret of the signer's link
	 * @param type      {@link SecSignerSession#STEP_SIGNER} or {@link SecSignerSession#EXTERNAL_USER}
	 * @param register  whether the session is kept, so that the secret opens it again
	 * @throws PortalException (404) if the secret names no signer
	 */
	@Override
	public ApplicationSession createSession(String sessionId, String secret, int type, boolean register) throws PortalException
	{
		try
		{
			ApplicationSession created = createSignerSession(sessionId, secret, type, register);
			// the request's services work in the session the link opened
			ServiceLocator.getInstance().register(ApplicationSession.class, created);
			return created;
		}
		catch (SQLException | ConfigException e)
		{
			// Database and configuration failures become 500; a secret that names no signer keeps
			// its 404.
			throw new PortalException("Cannot open the signer session of the link: " + e.getMessage(), 500, e);
		}
	}

	private ApplicationSession createSignerSession(String sessionId, String secret, int type, boolean register) throws PortalException, SQLException,
			ConfigException
	{
		// A session already kept for the secret is reused as it is, without looking the signer up
		// again.
		SecSignerSession restored = SecSignerSession.restore(secret);
		if (restored != null)
		{
			return restored;
		}
		RequestContext context = getPortalContext();
		Connection connection = ServiceLocator.getService(Connection.class);
		StepSignerLoader signers = new StepSignerLoader(context, getDbContext());
		WflPfStepSigner signer = null;
		if (secret.startsWith("V4_"))
		{
			// The three-character prefix "V4_" is stripped; the rest is the signer's reference.
			signer = signers.findBySignerRef(secret.substring(3), connection);
		}
		else
		{
			Map<String, Object> ids = SecSignerSession.parseSecret(secret);
			if (ids.get("accessToken") != null)
			{
				// Only a signer of the named step and portfolio whose access token equals the
				// secret's is taken. If several match, the last one wins.
				for (WflPfStepSigner candidate : signers.findByStep((Long) ids.get("workflowStepId"), (Long) ids.get("portfolioId"), connection))
				{
					if (ids.get("accessToken").equals(candidate.getAccessToken()))
					{
						signer = candidate;
					}
				}
			}
		}
		if (signer == null)
		{
			throw new PortalException("Could not find resource '" + secret + "'", 404);
		}
		WorkflPortfolio portfolio = loadPortfolio(signer.getPortfolioId(), context, connection);
		// A signer without an e-mail address is named by his user name.
		String email = signer.getEmailAddress() != null ? signer.getEmailAddress() : signer.getUsername();
		// Without a given id, the session gets a fresh access token as its id.
		SecSignerSession created = new SecSignerSession(sessionId != null ? sessionId : SecSignerSession.createAccessToken(), portfolio.getOrgId(), secret,
				type, email);
		if (register)
		{
			created.register();
		}
		return created;
	}

	// ---- the pages

	/** A page answers the REST methods it names ({@link #getAllowedStates()}). */
	@Override
	protected Set<Integer> getAllowedActions()
	{
		return getAllowedStates();
	}

	/**
	 * The page's HTML ({@link #renderHtml()}) with the page's values filled in: each value of
	 * {@link #params} in the place of "%key%" (the key in lower case), HTML-escaped; lists and maps as
	 * JSON.
	 */
	@Override
	public StringBuilder renderPage()
	{
		StringBuilder page = renderHtml();
		if (page != null)
		{
			Map<String, Object> values = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : params.entrySet())
			{
				Object value = e.getValue();
				// Keys are lower-cased, so "portfolioId" fills "%portfolioid%". Maps and lists go
				// in as JSON text.
				values.put("%" + e.getKey().toLowerCase(Locale.ROOT) + "%", value instanceof Map || value instanceof List ? toJson(value) : value);
			}
			StringUtils.fillTemplate(page, values, true);
		}
		return page;
	}

	/** The back link of a page goes to the dashboard's start page. */
	@Override
	public String getBackUrl(RequestContext context, Connection connection)
	{
		return RestServer.UI_PATH + "Dashboard/";
	}

	/**
	 * The query of the page's values with the keys that have one ("portfolioid=5&amp;workflowstepid=7"),
	 * URL-encoded; empty if none has.
	 */
	protected static String buildQuery(Map<String, Object> values, String[] keys)
	{
		StringBuilder query = new StringBuilder();
		for (String key : keys)
		{
			Object value = values.get(key);
			// Keys without a value are left out, and the rest keep the order of keys. Both key and
			// value are form-encoded in UTF-8, so a space becomes "+".
			if (value != null)
			{
				query.append(query.length() == 0 ? "" : "&").append(java.net.URLEncoder.encode(key, java.nio.charset.StandardCharsets.UTF_8)).append('=')
						.append(java.net.URLEncoder.encode(value.toString(), java.nio.charset.StandardCharsets.UTF_8));
			}
		}
		return query.toString();
	}

	/** The request's named parameters of its body (a JSON object's members, or form fields). */
	protected Map<String, Object> getParams()
	{
		return getBody();
	}

	/**
	 * Whether the request has no user: no session, or one that is neither a logged-in user's nor an
	 * external signer's.
	 */
	protected boolean isAnonymous()
	{
		return session == null || session.isAnonymous();
	}

	/** Whether the request has a user (see {@link #isAnonymous()}). */
	protected boolean isAuthenticated()
	{
		return !isAnonymous();
	}

	/** The refusal of a request that needs a user (401). */
	protected PortalException createAuthException()
	{
		return new PortalException("The page " + getPath() + " needs a logged-in user or a signer's link.", 401);
	}

	/**
	 * The id the user signs under: an external signer's (derived from his e-mail address), else the
	 * logged-in user's.
	 */
	protected Long getCurrentSignerId()
	{
		return session instanceof SecSignerSession ? ((SecSignerSession) session).getUserId() : getCurrentUserId();
	}

	/**
	 * Whether the user may no longer sign in the portfolio (see {@link SignerAccess}): the workflow
	 * configuration of its org forbids the same signer twice and he has ended a step of it.
	 */
	protected boolean isSignerBlocked(WorkflPortfolio portfolio, Long signerId, RequestContext context, Connection connection) throws ConfigException
	{
		return !ServiceLocator.getInstance().signerAccess().isSignerAllowed(portfolio, signerId, loadWorkflowConf(portfolio.getOrgId(), context, connection));
	}

	/**
	 * The workflow configuration of the session's org, which the page also shows: its values go into
	 * the page's values as "spconfig".
	 */
	protected WorkflowConf loadWorkflowConf(Map<String, Object> values, RequestContext context, Connection connection) throws ConfigException
	{
		WorkflowConf config = loadWorkflowConf(getOrgId(), context, connection);
		// The values get the configuration as a map, while the object itself is returned to the
		// caller.
		values.put("spconfig", BaseDao.toMap(config, false, true));
		return config;
	}

	/** The checks of the user's access to portfolios: whether he edits or created one. */
	protected AccessChecker getAccessChecker()
	{
		return accessChecker;
	}

	/** The checks of the codes, passwords and eIDs a portfolio step asks of its signer. */
	protected WorkflowAccessChecker getWorkflowHelper() throws ConfigException
	{
		return ServiceLocator.getService(WorkflowAccessChecker.class);
	}

	/**
	 * The user as a signer, for a page without a step: his e-mail address, title, names and mobile
	 * phone number from his profile.
	 */
	protected WorkflStepSigner loadSigner(RequestContext context, Connection connection) throws SQLException
	{
		WorkflStepSigner signer = new WorkflStepSigner();
		// Without a user id no profile is read, and the signer carries only a null id.
		IdProfile profile = getCurrentUserId() == null ? null : new ProfileFactory(context, getDbContext()).loadProfile(getCurrentUserId(), connection);
		signer.setSecSignIdId(getCurrentUserId());
		if (profile != null)
		{
			signer.setEmailAddress(profile.getEmailAddress());
			signer.setTitle(profile.getTitle());
			signer.setFirstName(profile.getFirstName());
			signer.setLastName(profile.getLastName());
			signer.setMobilePhoneNr(profile.getMobilPhoneNr());
		}
		return signer;
	}

	/**
	 * The name of the LDAP directory the user logged in through, or null if he logged in through
	 * none.
	 */
	protected String getDirectoryName() throws SQLException, ConfigException
	{
		LdapUserSearch directory = session == null ? null : session.getLdapServer();
		return directory == null ? null : directory.getName();
	}

	/**
	 * The name a signature's approval names the directory or service by: the directory's if one is
	 * named, else the org's (see {@link #getDefaultExtLdapDir}).
	 */
	protected String resolveDirectory(String directoryName, Connection connection) throws SQLException, ConfigException
	{
		// A named directory wins; null falls back to the org's default.
		return directoryName != null ? directoryName : getDefaultExtLdapDir(getOrgId(), connection);
	}

	/**
	 * The name of the org's LDAP directory its users log in through (use case 14), or, if it has
	 * none, of the org's service at the ID server.
	 */
	protected String getDefaultExtLdapDir(Long orgId, Connection connection) throws SQLException, ConfigException
	{
		List<LdapUserSearch> directories = new LdapConnectorDao(getPortalContext(), getDbContext()).findConnectors(14, orgId, connection);
		// The first directory granted use case 14 wins; with none, the org's service name is used.
		return directories.isEmpty() ? getServiceName(orgId, connection) : directories.get(0).getName();
	}

	/**
	 * Refuses the request unless the user may work with the workflow template: it must be of his org,
	 * he needs the REST method's right (if checkRight), to edit it he must have made it or be one of
	 * its administrators, to use it he must have made it or it must be published and open to him.
	 *
	 * @throws PortalException 404 without template, 401 without user, 403 if refused
	 */
	protected void checkAccess(Long templateId, String operation, boolean edit, boolean use, boolean checkRight, RequestContext context, Connection connection)
			throws PortalException, SQLException, ConfigException
	{
		// The template is loaded first, so an unknown id is answered with 404 even to a caller
		// without a user.
		Workflow template = loadWorkflow(templateId, context, connection);
		if (isAnonymous())
		{
			throw createAuthException();
		}
		if (checkRight)
		{
			checkPermission(operation, context, connection);
		}
		Long userId = getCurrentUserId();
		// The org is checked before the creator, so a creator is refused a template of another org
		// too.
		if (!java.util.Objects.equals(template.getOrgId(), getOrgId()))
		{
			throw new PortalException("The template with ID '" + templateId + "' belongs to another organization.", 403);
		}
		boolean creator = WorkflowDao.isCreator(userId, template);
		if (edit && !creator && !isNamedIn(new WorkflAdminDao(context, getDbContext()).find(templateAccess(new welroren.workflow.bo.WorkflAdmin(), templateId), connection),
				connection))
		{
			throw new PortalException("The user " + userId + " may not edit the template with ID '" + templateId + "'.", 403);
		}
		// A published flag of null counts as unpublished, and a restricted flag of null counts as
		// open.
		if (use && !creator && !(Boolean.TRUE.equals(template.getPublished()) && (!Boolean.TRUE.equals(template.getRestricted())
				|| isNamedIn(new WorkflAccessDao(context, getDbContext()).find(templateAccess(new welroren.workflow.bo.WorkflAccess(), templateId), connection),
						connection))))
		{
			throw new PortalException("The user " + userId + " may not use the template with ID '" + templateId + "'.", 403);
		}
	}

	private static <A extends welroren.secsignerext.WorkflowAccessRights> A templateAccess(A pattern, Long templateId)
	{
		pattern.setWorkflowId(templateId);
		return pattern;
	}

	/** Whether one of the rows names the user or one of his user groups. */
	private boolean isNamedIn(List<? extends UserAssignment> rows, Connection connection) throws SQLException
	{
		// The user's groups are read once per call. Rows without a group match only by user id.
		Set<Long> groups = new UserGroupDao2(getPortalContext(), getDbContext()).findGroupIdsOfUser(getCurrentUserId(), connection);
		for (UserAssignment row : rows)
		{
			if (getCurrentUserId().equals(row.getUserIdId()) || row.getUserGroupId() != null && groups.contains(row.getUserGroupId()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Refuses the request (401 without user, 403) unless the user has all the rights.
	 */
	protected void verifyAccess(String[] rights, RequestContext context, Connection connection) throws PortalException
	{
		// This stops at the first right the user lacks; an empty array refuses nothing.
		for (String right : rights)
		{
			checkPermission(right, context, connection);
		}
	}

	// ---- checks

	/**
	 * Refuses the request (403) unless the user may call the REST method.
	 */
	protected void checkPermission(String operation, RequestContext context, Connection connection) throws PortalException
	{
		if (session == null)
		{
			throw new PortalException("Cannot call " + operation + " without a session.", 401);
		}
		if (!session.hasPermission(operation, context, connection))
		{
			throw new PortalException("The user " + session.getUserIdId() + " may not call " + operation + ".", 403);
		}
	}

	/**
	 * Refuses the request unless the portfolio is in one of the states (403).
	 */
	protected void checkPortfolioStatus(WorkflPortfolio portfolio, int... states) throws PortalException
	{
		// A null status matches no state, and with no states every portfolio is refused.
		Integer status = portfolio.getStatus();
		for (int state : states)
		{
			if (status != null && status.intValue() == state)
			{
				return;
			}
		}
		throw new PortalException("The portfolio with ID '" + portfolio.getId() + "' has the status " + status + ", not one of "
				+ Arrays.toString(states) + ".", 403);
	}

	/**
	 * See {@link #checkPortfolioAccess(WorkflPortfolio, Long, String, boolean, boolean, List, RequestContext, Connection)}.
	 */
	protected void checkPortfolioAccess(WorkflPortfolio portfolio, Long stepId, String operation, boolean signerOnly, boolean checkRight,
			RequestContext context, Connection connection) throws PortalException, ConfigException, SQLException
	{
		checkPortfolioAccess(portfolio, stepId, operation, signerOnly, checkRight, null, context, connection);
	}

	/**
	 * Refuses the request unless the user may work on the portfolio (and its step): an external
	 * signer only on the portfolio (and step) of the session; a user of the portfolio's org with
	 * the right to the REST method (if checkRight) who started the portfolio or signs in it (with
	 * signerOnly and a step: signs in that step); a step signer names its user by the id of the
	 * user's SecSign ID, which is the user's id.
	 *
	 * @param mappingPaths the fields of the portfolio the caller reads (not checked here)
	 * @throws PortalException 404 without portfolio, 401 without session, 403 if refused
	 */
	protected void checkPortfolioAccess(WorkflPortfolio portfolio, Long stepId, String operation, boolean signerOnly, boolean checkRight,
			List<String> mappingPaths, RequestContext context, Connection connection) throws PortalException, SQLException
	{
		if (portfolio == null)
		{
			throw new PortalException("The portfolio does not exist.", 404);
		}
		// An external signer is checked only against the portfolio and step of the session. This
		// replaces the right, org and starter checks below.
		if (session instanceof SecSignerSession)
		{
			SecSignerSession signerSession = (SecSignerSession) session;
			if (!signerSession.hasPortfolio(portfolio.getId()) || (stepId != null && !stepId.equals(signerSession.getStepId())))
			{
				throw new PortalException("The external signer of " + getSessionDescription() + " may not access the portfolio with ID '"
						+ portfolio.getId() + "'" + (stepId == null ? "" : " in step " + stepId) + ".", 403);
			}
			return;
		}
		if (session == null)
		{
			throw new PortalException("Cannot access the portfolio with ID '" + portfolio.getId() + "' without a session.", 401);
		}
		if (checkRight)
		{
			checkPermission(operation, context, connection);
		}
		// A portfolio without an org skips the org check.
		if (portfolio.getOrgId() != null && !portfolio.getOrgId().equals(session.getOrgId()))
		{
			throw new PortalException("The portfolio with ID '" + portfolio.getId() + "' belongs to another organization.", 403);
		}
		Long userId = getCurrentUserId();
		boolean starter = userId != null && (userId.equals(portfolio.getCreatedBy()) || userId.equals(portfolio.getStarterUserIdId()));
		// The starter passes, except when signerOnly names a step; then the starter too must sign
		// in that step.
		if (starter && !(signerOnly && stepId != null))
		{
			return;
		}
		for (WflPfStepSigner signer : new StepSignerLoader(context, getDbContext()).findByPortfolio(portfolio.getId(), connection))
		{
			boolean isUser = userId != null && userId.equals(signer.getSecSignIdId());
			// With signerOnly false or no step given, signing in any step of the portfolio is
			// enough.
			if (isUser && (!signerOnly || stepId == null || stepId.equals(signer.getStepId())))
			{
				return;
			}
		}
		throw new PortalException("The user " + userId + " may not access the portfolio with ID '" + portfolio.getId() + "'"
				+ (stepId == null ? "" : " in step " + stepId) + " (" + operation + ").", 403);
	}

	// ---- loading

	/**
	 * The portfolio.
	 *
	 * @throws PortalException (404) if there is none with the id
	 */
	protected WorkflPortfolio loadPortfolio(Long portfolioId, RequestContext context, Connection connection) throws SQLException, PortalException
	{
		return loadPortfolio(portfolioId, true, context, connection);
	}

	/**
	 * The portfolio, or null if there is none and it is not required.
	 *
	 * @throws PortalException (404) if there is none and it is required
	 */
	protected WorkflPortfolio loadPortfolio(Long portfolioId, boolean required, RequestContext context, Connection connection) throws SQLException,
			PortalException
	{
		// A null id is not looked up and counts as no portfolio.
		WorkflPortfolio portfolio = portfolioId == null ? null : new PortfolioNameBo(context, getDbContext()).findById(portfolioId, connection);
		if (portfolio == null && required)
		{
			throw notFoundException("Portfolio", portfolioId);
		}
		return portfolio;
	}

	/**
	 * The portfolio step, or null if there is none with the id.
	 */
	protected WorkflPfStep getPortfolioStep(Long stepId, RequestContext context, Connection connection) throws SQLException
	{
		return stepId == null ? null : new PortfolioStepBo(context, getDbContext()).findById(stepId, connection);
	}

	/**
	 * The signers of the portfolio step.
	 */
	protected List<WflPfStepSigner> getStepSigners(WorkflPfStep step, Long portfolioId, RequestContext context, Connection connection) throws SQLException
	{
		// The step must not be null; only its id is used.
		return new StepSignerLoader(context, getDbContext()).findByStep(step.getId(), portfolioId, connection);
	}

	/**
	 * The workflow (template).
	 *
	 * @throws PortalException (404) if there is none with the id
	 */
	protected Workflow loadWorkflow(Long workflowId, RequestContext context, Connection connection) throws SQLException, PortalException
	{
		Workflow workflow = workflowId == null ? null : new WorkflowDao(context, getDbContext()).findById(workflowId, connection);
		if (workflow == null)
		{
			throw notFoundException("Workflow", workflowId);
		}
		return workflow;
	}

	/**
	 * The workflow configuration of the org (with what it inherits).
	 */
	protected WorkflowConf loadWorkflowConf(Long orgId, RequestContext context, Connection connection) throws ConfigException
	{
		return ServiceLocator.getService(WorkflowConfigService.class).getConfig(orgId);
	}

	/**
	 * The workflow preset, or null for none.
	 */
	protected WorkflowPreset loadPreset(Long presetId, RequestContext context, Connection connection) throws SQLException
	{
		return presetId == null ? null : new WorkflowPresetDao(context, getDbContext()).findById(presetId, connection);
	}

	/**
	 * The workflow context, or null for none.
	 */
	protected WorkflowContext loadContext(Long contextId, RequestContext context, Connection connection) throws SQLException
	{
		return contextId == null ? null : new WorkflowContextDao(context, getDbContext()).findById(contextId, connection);
	}

	/**
	 * The workflow context of the org with the name, or null if there is none.
	 */
	protected WorkflowContext findContextByName(String name, RequestContext context, Connection connection) throws SQLException
	{
		WorkflowContext pattern = new WorkflowContext();
		pattern.setName(name);
		pattern.setOrgId(getOrgId());
		List<WorkflowContext> found = new WorkflowContextDao(context, getDbContext()).find(pattern, connection);
		// The first context of the name in the user's org wins.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The org's signature annotation settings of the annotation type, or null if the org has none.
	 */
	protected SigAnnotation createAnnotation(int annotationType, RequestContext context, Connection connection) throws SQLException
	{
		SigAnnotation pattern = new SigAnnotation();
		pattern.setOrgId(getOrgId());
		pattern.setType(annotationType);
		List<SigAnnotation> found = new SigAnnotationDao(context, getDbContext()).find(pattern, connection);
		// The first stored settings of the type in the user's org win.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The SecSign ID of the org with the name.
	 *
	 * @throws PortalException (404) if there is none and it is required
	 */
	protected SecSignID findUser(String name, boolean required, RequestContext context, Connection connection) throws SQLException, ConfigException,
			PortalException
	{
		SecSignID found = new SecSignIdDao2(context, getDbContext()).findByName(name, getOrgId(), false, connection);
		if (found == null && required)
		{
			throw notFoundException("User", name);
		}
		return found;
	}

	/**
	 * The SecSign ID of the id (the id of its user), or null.
	 */
	protected SecSignID getSecSignIdById(Long secSignIdId, RequestContext context, Connection connection) throws SQLException
	{
		return secSignIdId == null ? null : new SecSignIdDao2(context, getDbContext()).findByUserIdId(secSignIdId, connection);
	}

	/**
	 * The profile of the user with the name; with required, an empty profile if the user has none.
	 *
	 * @throws PortalException (404) if there is no such user and it is required
	 */
	protected IdProfile getIdProfile(String name, boolean required, RequestContext context, Connection connection) throws SQLException,
			ConfigException, PortalException
	{
		SecSignID user = findUser(name, required, context, connection);
		IdProfile profile = user == null ? null : new ProfileFactory(context, getDbContext()).loadProfile(user.getUserIdId(), connection);
		// Only with required does a user without a profile get an empty profile. Without required,
		// a missing user or profile gives null.
		return profile == null && required ? new IdProfile() : profile;
	}

	/**
	 * The name of the user (the SecSign ID's name), or the id as text if the user has none.
	 */
	protected String getUserName(Long userIdId, RequestContext context, Connection connection) throws SQLException
	{
		SecSignID secSignId = userIdId == null ? null : new SecSignIdDao2(context, getDbContext()).findByUserIdId(userIdId, connection);
		// A null id gives the text "null".
		return secSignId != null ? secSignId.getSecSignId() : String.valueOf(userIdId);
	}

	/**
	 * The id of the org's user group with the name.
	 *
	 * @throws PortalException (404) if there is none and it is required
	 */
	protected Long findGroupId(String name, boolean required, RequestContext context, Connection connection) throws SQLException, ConfigException,
			PortalException
	{
		UserGroup group = new UserGroupDao2(context, getDbContext()).findByName(name, getOrgId(), connection);
		if (group == null && required)
		{
			throw notFoundException("User group", name);
		}
		return group == null ? null : group.getId();
	}

	/**
	 * The group of the name in the org's directories (LDAP, Azure AD), or null if none has it.
	 */
	protected DirectoryGroup findRemoteGroup(String name, RequestContext context, Connection connection) throws ConfigException, SQLException
	{
		GroupDirectory directory = GroupDirectoryFactory.create(session, getOrgId()).addDirectory(DirectoryType.LDAP).addDirectory(DirectoryType.AZUREAD);
		for (DirectoryGroup group : directory.searchGroups(name, connection, false))
		{
			// Only an exact name, ignoring case, counts; the first such group of the search wins.
			if (name.equalsIgnoreCase(group.getName()))
			{
				return group;
			}
		}
		return null;
	}

	/**
	 * Whether the org's LDAP directory is granted the use case (e.g. 3 the signature portal's
	 * search, 14 the dashboard's login).
	 */
	protected boolean hasUseCase(Long ldapDirId, int useCase, Connection connection) throws SQLException, ConfigException
	{
		for (LdapUserSearch search : new LdapConnectorDao(getPortalContext(), getDbContext()).findConnectors(useCase, getOrgId(), connection))
		{
			// Only the org's directories granted the use case are compared, so a directory of
			// another org never matches.
			if (search.getDirId().equals(ldapDirId))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The signature annotation used where a document has no signature position: shown at the
	 * predefined place the parameters name ("pdfsigposition", see PdfContext; else its default),
	 * with the parameters' width and height if they give them.
	 */
	protected static PDFAnnotationDataItem getDefaultAnnotationItem(Map<String, Object> params)
	{
		PDFAnnotationDataItem item = new PDFAnnotationDataItem();
		item.setPdfDisplayAnnotation(true);
		Integer position = params == null ? null : ParamUtils.getInteger(params, "pdfsigposition", "sigposition");
		if (position != null)
		{
			item.setPdfSigPosition(position.intValue());
		}
		Integer width = params == null ? null : ParamUtils.getInteger(params, "width");
		Integer height = params == null ? null : ParamUtils.getInteger(params, "height");
		// Width and height are taken only as a pair; one alone is ignored.
		if (width != null && height != null)
		{
			item.setPdfSigWidth(width.intValue());
			item.setPdfSigHeight(height.intValue());
		}
		return item;
	}

	/**
	 * The id the text gives.
	 *
	 * @throws PortalException (400) if it is no id
	 */
	protected Long parseId(String text) throws PortalException
	{
		return IdParser.parseIds(new String[] { text })[0];
	}

	/**
	 * The workflow preset the request names ("presetid", or "preset" by its id or short name in the
	 * org), or null if it names none.
	 *
	 * @throws PortalException (400) if the org has no preset of the short name
	 */
	protected Long resolvePresetId(RequestContext context, Connection connection) throws PortalException, SQLException
	{
		// "presetid" is tried before "preset".
		String preset = getParam("presetid", "preset");
		if (preset == null || preset.isBlank())
		{
			return null;
		}
		// A number is taken as the preset id without a lookup. Any other text is a short name in
		// the user's org, and the first match wins.
		if (preset.trim().matches("\\d+"))
		{
			return Long.valueOf(preset.trim());
		}
		WorkflowPreset pattern = new WorkflowPreset();
		pattern.setShortName(preset.trim());
		pattern.setOrgId(getOrgId());
		List<WorkflowPreset> found = new WorkflowPresetDao(context, getDbContext()).find(pattern, connection);
		if (found.isEmpty())
		{
			throw new PortalException("Could not find a preset with the short name '" + preset + "'.", 400, preset);
		}
		return found.get(0).getId();
	}

	/**
	 * A signature annotation in the named form field, else at the place on the page (left and top
	 * in points, or in percent of the page for the unit "%"); width and height where they are not
	 * -1; invisible ones are not drawn. The outline name, if given, places it at the outline item.
	 */
	protected static PDFAnnotationDataItem createAnnotationItem(String formFieldName, int page, int left, int top, String unit, int width, int height,
			boolean invisible, boolean endorsement, String outlineName, boolean virtualFormField)
	{
		PDFAnnotationDataItem item = new PDFAnnotationDataItem();
		item.setPdfDisplayAnnotation(!invisible);
		item.setIsEndorsement(endorsement);
		item.setIsVirtualFormField(virtualFormField);
		// A virtual form field is placed by coordinates even when a name is given.
		if (formFieldName != null && !virtualFormField)
		{
			item.setPdfSigPositionInFormField(formFieldName);
		}
		else
		{
			item.setPdfSigPositionArray(new int[] { page, left, top });
			item.setPdfSignaturePositionUsesPercent(SigPosCoords.PERCENT.equals(unit));
		}
		if (outlineName != null)
		{
			item.setPdfSigPositionInOutlineName(outlineName);
		}
		// A value of -1 keeps the item's own size; 0 is set as given.
		if (width > -1)
		{
			item.setPdfSigWidth(width);
		}
		if (height > -1)
		{
			item.setPdfSigHeight(height);
		}
		return item;
	}

	/** Runs the workflow mail tasks one after the other, apart from the requests that cause them. */
	private static final ExecutorService MAIL_TASKS = Executors.newSingleThreadExecutor(task -> {
		// As a daemon thread it does not keep the JVM running, and tasks still queued when the JVM
		// stops do not run.
		Thread thread = new Thread(task, "workflow-mail");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Hands the mail task (of the WorkflowMailer, which opens its own connection) to the thread of
	 * the workflow mails; a task that fails is logged.
	 */
	protected void runTask(Callable<Void> task)
	{
		// There is one thread, so mail tasks run one at a time in the order they are handed in.
		// Their queue has no bound.
		MAIL_TASKS.submit(() -> {
			// Exceptions are caught here because submit would keep them in a Future nobody reads,
			// and a failed mail would pass unnoticed.
			try
			{
				task.call();
			}
			catch (Exception e)
			{
				Log.error(e, "A workflow mail task failed");
			}
			return null;
		});
	}

	/**
	 * The org's workflow protocol settings (those of an org that stores none, if it stores none).
	 */
	protected WorkflProtConf loadProtConf(Long orgId, RequestContext context, Connection connection) throws SQLException
	{
		WorkflProtConf pattern = new WorkflProtConf();
		pattern.setOrgId(orgId);
		List<WorkflProtConf> found = new WorkflProtConfDao(context, getDbContext()).find(pattern, connection);
		// The first stored row wins; an org with none gets the settings of
		// WorkflProtConfDao.getForOrg.
		return found.isEmpty() ? WorkflProtConfDao.getForOrg(orgId) : found.get(0);
	}
}
