package welroren.secsignersigg;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WorkflowConf;

/**
 * <p>Base of the REST resources {@code /rest/<v>/<Resource>[/<param>...]}. A new handler serves
 * each request: the HTTP listener gives it the request ({@link #init}), then {@link #process}
 * checks the method against the handler's allowed set, calls the hook of the method (GET reads,
 * POST and PUT create or update, DELETE deletes) and returns the map the hook filled, which is
 * sent as JSON; {@link #renderPage()} gives the dashboard's HTML view of it instead, where the
 * handler has one.
 *
 * <p>The handlers were written against several names of the same hooks and helpers; each name is
 * offered here and leads to the same thing. A hook name calls the next name of the same hook when
 * the handler does not override it, so a handler overrides whichever name it uses:
 * <ul>
 * <li>read: load, handleGet, loadData, doGet, loadContingentData, doRead;</li>
 * <li>create/update: store, update, handlePost, doPost, saveContingentData;</li>
 * <li>delete: delete, handleDelete, doDelete, deleteContingentData;</li>
 * <li>allowed methods: getAllowedStates, getAllowedActions, getAllowedMethods, getAllowedIds,
 * getAllowedCodes, getAllowedValues; allowed numbers of ids in the path: getSupportedIds;</li>
 * <li>HTML view: render, renderHtml, renderPage, buildPage, getTemplate (null: no view);</li>
 * <li>answer map: result, model, responseData.</li>
 * </ul>
 */
public abstract class AbstractRestHandler implements SessionOwner {

	/** Reading (HTTP GET). */
	public static final int GET = 1;
	/** Creating or updating (HTTP POST, PUT). */
	public static final int POST = 2;
	/** Deleting (HTTP DELETE). */
	public static final int DELETE = 3;

	/**
	 * Every name below but the first three is the same set as allActions and allows every method.
	 */
	protected static final Set<Integer> allActions = Set.of(GET, POST, DELETE);
	protected static final Set<Integer> loadStoreActions = Set.of(GET, POST);
	protected static final Set<Integer> loadDeleteActions = Set.of(GET, DELETE);
	protected static final Set<Integer> READ_DELETE_METHODS = Set.of(GET, DELETE);
	protected static final Set<Integer> loginStates = allActions;
	protected static final Set<Integer> loggedInStates = allActions;
	protected static final Set<Integer> paymentStates = allActions;
	protected static final Set<Integer> allowedIds = allActions;
	protected static final Set<Integer> allowedCodes = allActions;
	protected static final Set<Integer> defaultAllowedCodes = allActions;
	protected static final Set<Integer> allowedValues = allActions;

	/** Path id counts: none or one. */
	protected static final Set<Integer> optionalIdCounts = Set.of(0, 1);
	/**
	 * Not used by getSupportedIds, which allows any number unless a handler overrides it.
	 */
	protected static final Set<Integer> defaultIdCounts = optionalIdCounts;

	/** The format of dates in parameters. */
	public static final String DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";

	/**
	 * serializeNulls writes null members as null instead of dropping them, so the client sees each
	 * key of the answer. Dates are written in DATE_FORMAT.
	 */
	private static final Gson gson = new GsonBuilder().serializeNulls().setDateFormat(DATE_FORMAT).create();

	/** The answer: filled (or replaced) by the hooks, sent as JSON. */
	protected Map<String, Object> result = new LinkedHashMap<>();
	/** The answer, as some handlers call it. */
	protected Map<String, Object> model = new LinkedHashMap<>();
	/** The answer, as some handlers call it. */
	protected Map<String, Object> responseData = new LinkedHashMap<>();

	/** The session of the request's user, or null. */
	protected ApplicationSession session;
	/** Checks the REST method permissions of the request's user. */
	protected AccessChecker accessChecker;
	/** The same checker, as some handlers call it. */
	protected AccessChecker accessControl;
	/** The same checker, as some handlers call it. */
	protected AccessChecker AccessChecker2;

	/**
	 * Fields start in textual order, so these capture the maps made just above; moving them above
	 * the three answer maps would capture null. getResult compares against them by identity to see
	 * whether a hook replaced a map.
	 */
	private final Map<String, Object> initialResult = result;
	private final Map<String, Object> initialModel = model;
	private final Map<String, Object> initialResponseData = responseData;

	private int method;
	private String path = "";
	private List<String> params = List.of();
	private List<Long> ids = List.of();
	private Map<String, List<String>> query = Map.of();
	private Map<String, Object> body = new LinkedHashMap<>();
	private String baseUrl = "";
	private String language;
	private InetAddress clientAddress;
	private RequestContext requestContext;
	private Connection connection;
	private Thread thread;
	/**
	 * Read by other threads (the task list) while the request thread runs, hence volatile.
	 */
	private volatile boolean finished;
	/** Whether the request was asked to stop (see {@link #cancel()}); long requests check it between their items. */
	protected volatile boolean canceled;
	/** The items a long request (e.g. documents prepared for a signature) has done so far, of {@link #totalDocs}. */
	protected volatile int processedCount;
	/** The number of items of a long request; 0 for a request of one step. */
	protected volatile int totalDocs;
	/** The item a long request works on now, or null. */
	protected volatile String currentDocName;
	private final List<String> warnings = new ArrayList<>();

	/**
	 * Gives the handler its request.
	 *
	 * @param method         GET, POST or DELETE
	 * @param path           the path of the request, e.g. "/rest/v1/Organization/5/Tenant"
	 * @param params         the path segments after the resource's name
	 * @param query          the query parameters by name
	 * @param body           the JSON body's members (empty without a body)
	 * @param session        the session of the request's user, or null
	 * @param baseUrl        the server's URL as the client reached it, e.g. "https://host:8443"
	 * @param language       the language the client asked for, or null
	 * @param clientAddress  the client's address
	 * @param connection     the request's database connection
	 */
	public void init(final int method, final String path, final List<String> params, final Map<String, List<String>> query, final Map<String, Object> body,
			final ApplicationSession session, final String baseUrl, final String language, final InetAddress clientAddress, final Connection connection) {
		this.method = method;
		this.path = path;
		// List.copyOf rejects null lists and null elements, so params must hold no null segment.
		this.params = List.copyOf(params);
		final List<Long> numbers = new ArrayList<>();
		for (final String param : params) {
			// At most 18 digits always fits a long: 999,999,999,999,999,999 is below
			// Long.MAX_VALUE (19 digits), so Long.valueOf cannot overflow here. A 19-digit or "+5"
			// segment stays a parameter but is not counted as an id. For
			// "/rest/v1/Organization/5/Tenant", params is ["5", "Tenant"] and ids is [5].
			if (param.matches("-?[0-9]{1,18}")) {
				numbers.add(Long.valueOf(param));
			}
		}
		this.ids = numbers;
		// The query and body are kept as given, not copied.
		this.query = query;
		this.body = body;
		this.session = session;
		// Without a database context on this thread, nothing is set and the org is not recorded.
		if (DbContext.current() != null) {
			// the services the handler calls on this thread find the org of its session
			DbContext.current().setOrgId(session == null ? null : session.getOrgId());
		}
		this.baseUrl = baseUrl;
		this.language = language;
		this.clientAddress = clientAddress;
		this.connection = connection;
		// One checker serves all three names, so a handler may use whichever it has.
		this.accessChecker = new AccessChecker(session, connection);
		this.accessControl = accessChecker;
		this.AccessChecker2 = accessChecker;
	}

	/**
	 * Serves the request: checks the method and the number of ids, runs the method's hook and
	 * returns the answer.
	 */
	public Map<String, Object> process(final RequestContext context, final Connection connection) throws SQLException, ConfigException, PortalException {
		this.requestContext = context;
		this.thread = Thread.currentThread();
		try {
			// The method is checked before the id count, so a wrong method gives 405 even with a
			// wrong id count.
			if (!getAllowedActions().contains(method)) {
				throw unsupportedOperation();
			}
			final Set<Integer> idCounts = getSupportedIds();
			// A null set skips the check.
			if (idCounts != null && !idCounts.contains(getIdCount())) {
				throw invalidIdCount();
			}
			switch (method) {
				case GET:
					load(context, connection);
					break;
				case POST:
					handlePost(context, connection);
					break;
				// Every method the allowed set admits other than GET and POST lands here.
				default:
					handleDelete(context, connection);
					break;
			}
			final Map<String, Object> answer = getResult();
			// A copy, so warnings added later do not change the answer. It replaces any "warnings"
			// key a hook put.
			if (!warnings.isEmpty()) {
				answer.put("warnings", new ArrayList<>(warnings));
			}
			return answer;
		}
		finally {
			// Set on failure too, so the task shows done and getThread gives null. A late cancel
			// then does not interrupt whatever the thread runs next.
			finished = true;
		}
	}

	/**
	 * The answer the hooks gave: the first of result, model and responseData that was filled or
	 * replaced.
	 */
	public Map<String, Object> getResult() {
		// Checked in this order: a filled or replaced result wins over model, and model over
		// responseData. A map replaced by null gives an empty answer. When none was touched, the
		// empty result is returned.
		if (result != initialResult || !result.isEmpty()) {
			return result == null ? new LinkedHashMap<>() : result;
		}
		if (model != initialModel || !model.isEmpty()) {
			return model == null ? new LinkedHashMap<>() : model;
		}
		if (responseData != initialResponseData || !responseData.isEmpty()) {
			return responseData == null ? new LinkedHashMap<>() : responseData;
		}
		return result;
	}

	// ---- the allowed methods and id counts

	/** The allowed methods, unless the handler names them: all. */
	protected Set<Integer> getAllowedActions() {
		return allActions;
	}

	/** The allowed numbers of ids in the path; null: any number. */
	protected Set<Integer> getSupportedIds() {
		return null;
	}

	// ---- the hooks: read

	/** Reading, unless the handler has it: not supported. */
	protected void load(final RequestContext context, final Connection connection) throws SQLException, ConfigException, PortalException {
		throw unsupportedOperation();
	}

	// ---- create/update

	/** Creating or updating, unless the handler has it: not supported. */
	protected void handlePost(final RequestContext context, final Connection connection) throws SQLException, ConfigException, PortalException {
		throw unsupportedOperation();
	}

	// ---- delete

	/** Deleting, unless the handler has it: not supported. */
	protected void handleDelete(final RequestContext context, final Connection connection) throws SQLException, ConfigException, PortalException {
		throw unsupportedOperation();
	}

	// ---- the HTML view

	/** No HTML view unless the handler has one. */
	public StringBuilder renderPage() {
		return null;
	}

	/**
	 * The placeholders the handler gives the dashboard page around its view: "%resturl%" and
	 * "%classname%" (see {@link #buildPlaceholders(Map)}).
	 */
	public Map<String, String> getPlaceholders(final RequestContext context, final Connection connection) {
		return buildPlaceholders(null);
	}

	/** The URL of the handler's resource, e.g. "/rest/v1/Organization" for "/rest/v1/Organization/5/Tenant". */
	public String getRestUrl() {
		// Trailing slashes are dropped, then one segment per parameter.
		// "/rest/v1/Organization/5/Tenant/" has two parameters and gives "/rest/v1/Organization".
		// The loop stops early once no slash is left.
		String url = path.replaceAll("/+$", "");
		for (int i = params.size() - 1; i >= 0; i--) {
			final int cut = url.lastIndexOf('/');
			if (cut < 0) {
				break;
			}
			url = url.substring(0, cut);
		}
		return url;
	}

	/** The URL of the request's item: the request's path. */
	public String getItemRestUrl() {
		return path;
	}

	/** Where the page's back link goes: the resource's list, {@link #getRestUrl()}. */
	public String getBackUrl(final RequestContext context, final Connection connection) {
		return getRestUrl();
	}

	/** The handler's name for the page, e.g. "RunningTaskHandler". */
	public String getClassName() {
		return getClass().getSimpleName();
	}

	/** The page the handler hands the session to, or null for the dashboard view. */
	public SessionHandler createPage(final Connection connection) {
		return null;
	}

	/** Where the client is sent after the request, or null to stay. */
	public String getRedirectUrl(final RequestContext context, final Connection connection) {
		// Any value under "sendredirect" is taken as the URL through toString.
		final Object redirect = getResult().get("sendredirect");
		return redirect == null ? null : redirect.toString();
	}

	// ---- errors

	/** The parameters do not fit the request (400). */
	protected PortalException invalidParams() {
		return new PortalException("Invalid parameters for " + path + ".", 400);
	}

	/** The request is malformed (400). */
	protected PortalException badRequest() {
		return new PortalException("Bad request " + path + ".", 400);
	}

	/** The request is invalid (400). */
	protected PortalException invalidRequest() {
		return new PortalException("Invalid request " + path + ".", 400);
	}

	/** The input is invalid (400). */
	protected PortalException invalidInput() {
		return new PortalException("Invalid input for " + path + ".", 400);
	}

	/** The number of ids in the path does not fit the request (400). */
	protected PortalException invalidIdCount() {
		return new PortalException("Invalid number of ids in " + path + ".", 400);
	}

	/** The method is not supported by the resource (405). */
	protected PortalException unsupportedOperation() {
		return new PortalException("The method is not supported by " + path + ".", 405);
	}

	/** A required parameter is missing (400). */
	protected PortalException missingParamException(final String name) {
		return new PortalException("The parameter '" + name + "' is missing.", 400);
	}

	/** The request cannot be served, for the reason given (400). */
	protected PortalException newException(final String message) {
		return new PortalException(message, 400);
	}

	/** The request's data is wrong, for the reason given (400). */
	protected PortalException requestError(final String message, final Throwable cause) {
		return new PortalException(message, 400, cause);
	}

	/**
	 * A failure while serving the request: a PortalException keeps its status, any other
	 * exception is an internal error (500).
	 */
	protected static PortalException wrapError(final String message, final Exception cause) {
		// A PortalException with no positive code counts as an internal error too. The cause's
		// message is appended as is.
		final int status = cause instanceof PortalException && ((PortalException) cause).getErrorCode() > 0 ? ((PortalException) cause).getErrorCode() : 500;
		return new PortalException(message + ": " + cause.getMessage(), status, cause);
	}

	/** An internal error (500). */
	protected static PortalException internalError(final String message) {
		return new PortalException(message, 500);
	}

	/** The object of the kind with the key does not exist (404). */
	public static PortalException notFoundException(final String kind, final Object key) {
		return new PortalException(kind + " '" + key + "' does not exist.", 404);
	}

	/** Adds a warning to the answer ("warnings"). */
	protected void addWarning(final String warning) {
		Log.warn(warning);
		warnings.add(warning);
	}

	// ---- the path

	/** The path of the request. */
	protected String getPath() {
		return path;
	}

	protected boolean hasParams() {
		return !params.isEmpty();
	}

	protected int paramCount() {
		return params.size();
	}

	/** The path segment after the resource's name at the index. */
	protected String getParam(final int index) {
		if (index < 0 || index >= params.size()) {
			// The message counts parameters from 1.
			throw new IllegalArgumentException("The path " + path + " has no parameter " + (index + 1) + ".");
		}
		return params.get(index);
	}

	/** The path segment at the index as a number. */
	protected Long getLongParam(final int index) {
		// Indexes all path segments, while getId indexes only the numeric ones. For params ["5",
		// "Tenant", "7"], getId(1) and getLongParam(2) both give 7.
		final String param = getParam(index);
		try {
			// Also accepts segments that were not counted as ids, such as "+5". A non-number gives
			// IllegalArgumentException, not a PortalException.
			return Long.valueOf(param);
		}
		catch (final NumberFormatException e) {
			throw new IllegalArgumentException("The path parameter '" + param + "' is not a number.", e);
		}
	}

	/** The path segments from the index on, as numbers. */
	protected Long[] getIdParams(final int start) {
		// A start past the end gives an empty array. Any non-numeric segment from start on throws.
		final Long[] values = new Long[Math.max(0, params.size() - start)];
		for (int i = 0; i < values.length; i++) {
			values[i] = getLongParam(start + i);
		}
		return values;
	}

	/** The number of numeric path segments (ids). */
	protected int getIdCount() {
		return ids.size();
	}

	protected boolean hasId() {
		return !ids.isEmpty();
	}

	/** The numeric path segment (id) at the index. */
	protected Long getId(final int index) {
		if (index < 0 || index >= ids.size()) {
			throw new IllegalArgumentException("The path " + path + " has no id " + (index + 1) + ".");
		}
		return ids.get(index);
	}

	/** 1 for a request about one item (a path parameter), 0 for a list. */
	protected int getRequestMode() {
		// Any segment counts, numeric or not.
		return hasParams() ? 1 : 0;
	}

	// ---- named parameters (query and body)

	/** The JSON body's members. */
	protected Map<String, Object> getBody() {
		return body;
	}

	protected Map<String, Object> getRequestBody() {
		return body;
	}

	protected Map<String, Object> getResultParams() {
		return body;
	}

	/** The value of the first of the names that the query or the body has, or null. */
	private Object getValue(final String... names) {
		// Names are tried in order, each first in the query and then in the body. An earlier name
		// found in the body wins over a later name in the query.
		for (final String name : names) {
			final List<String> values = query.get(name);
			if (values != null && !values.isEmpty()) {
				// A repeated query parameter gives the list of its values. An empty list falls
				// through to the body.
				return values.size() == 1 ? values.get(0) : values;
			}
			final Object value = body.get(name);
			// A body member that is JSON null counts as absent here, though hasParam reports it.
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	private static String asString(final Object value) {
		if (value == null) {
			return null;
		}
		// Gson reads JSON numbers into a map as Double, so a body value 5 arrives as 5.0. This
		// gives "5"; 5.5 stays "5.5". Infinity is excluded because rint keeps it and longValue
		// would give Long.MAX_VALUE.
		if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !Double.isInfinite((Double) value)) {
			return String.valueOf(((Double) value).longValue());
		}
		// A list is joined with commas, nested lists too: ["a", ["b", "c"]] gives "a,b,c".
		return value instanceof List ? String.join(",", asList(value)) : value.toString();
	}

	private static List<String> asList(final Object value) {
		final List<String> list = new ArrayList<>();
		if (value instanceof List) {
			for (final Object item : (List<?>) value) {
				list.add(asString(item));
			}
		}
		else if (value != null) {
			// A text is split at commas, items trimmed and blank ones dropped: "a, ,b " gives
			// ["a", "b"]. Items of a JSON array are neither trimmed nor dropped.
			for (final String item : value.toString().split(",")) {
				if (!item.isBlank()) {
					list.add(item.trim());
				}
			}
		}
		return list;
	}

	/** The parameter's value as text, or null. */
	protected String getParam(final String... names) {
		return asString(getValue(names));
	}



	/** The parameter's value as a number, or null. */
	protected Long getLongParam(final String... names) {
		final String value = getParam(names);
		// A blank value counts as absent rather than as a bad number.
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			return Long.valueOf(value.trim());
		}
		catch (final NumberFormatException e) {
			// The message names the first name even when the value came from a later one.
			throw new IllegalArgumentException("The parameter '" + names[0] + "' is not a number: " + value, e);
		}
	}

	/** The parameter's value as a flag ("true", "1", "on", "yes"), or null. */
	protected Boolean getBooleanParam(final String... names) {
		final Object value = getValue(names);
		if (value == null) {
			return null;
		}
		// A JSON true or false from the body is taken as is.
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		final String text = asString(value).trim().toLowerCase(Locale.ROOT);
		// Any other text, "no" or "" among them, is false, not null.
		return text.equals("true") || text.equals("1") || text.equals("on") || text.equals("yes");
	}

	/** The parameter's values (a JSON array or a comma-separated list); empty when absent. */
	protected List<String> getListParam(final String name) {
		return asList(getValue(name));
	}

	protected String[] getArrayParam(final String name) {
		return getListParam(name).toArray(new String[0]);
	}

	/** Whether the query or the body has the parameter. */
	protected boolean hasParam(final String name) {
		// True for a key present without a value too: an empty query entry or a JSON null member.
		return query.containsKey(name) || body.containsKey(name);
	}

	/** Whether the query or the body has one of the flags (a parameter, with or without value). */
	protected boolean hasFlag(final String... names) {
		for (final String name : names) {
			if (hasParam(name)) {
				return true;
			}
		}
		return false;
	}

	/** The index of the first row of a list ("offset"), or null. */
	protected Long getOffset() {
		return getLongParam("offset");
	}

	/** Whether only the number of rows of a list is asked for ("count"). */
	protected boolean isCountRequested() {
		// Presence alone counts, so "count=false" still asks for the count.
		return hasFlag("count");
	}

	/** A date parameter in the format {@value #DATE_FORMAT}. */
	protected Date parseDate(final String text) throws ParseException {
		// A new format per call, since SimpleDateFormat keeps state and must not be shared between
		// threads.
		return new SimpleDateFormat(DATE_FORMAT).parse(text);
	}

	// ---- who and where

	/** The org of the user's session, or null without a session. */
	protected Long getOrgId() {
		return session == null ? null : session.getOrgId();
	}

	/**
	 * The server's first org: the top-level org with the lowest id (the one a fresh server
	 * creates first), or null without orgs.
	 */
	protected Long getHostOrgId() {
		final Map<Long, Org> orgs;
		try {
			// Reads all orgs on every call. A database failure becomes an unchecked
			// ServiceStateException.
			orgs = new OrgHierarchy(requestContext, DbContext.current()).loadAll(connection);
		}
		catch (final SQLException e) {
			throw new ServiceStateException("Cannot read the orgs: " + e.getMessage(), e);
		}
		Long first = null;
		for (final Org org : orgs.values()) {
			// Only orgs without a parent are candidates. Of these, the lowest id wins whatever the
			// map's order.
			if (org.getParentId() == null && (first == null || org.getId() < first)) {
				first = org.getId();
			}
		}
		return first;
	}

	/** The org the portal serves the request for: the user's, else the server's first org. */
	protected Long getPortalId() {
		final Long orgId = getOrgId();
		return orgId != null ? orgId : getHostOrgId();
	}

	/** The stored settings of the org the portal serves the request for; null without orgs. */
	protected OrgConfig getPortalConfig() {
		final Long orgId = getPortalId();
		return orgId == null ? null : getPortalContext().getOrgConfig(orgId, connection);
	}

	/**
	 * The tenant the user's org is or belongs to; the user's org itself when it is in no tenant (a
	 * top-level org is its own); null without session.
	 */
	protected Long getTenantId() {
		Long orgId = getOrgId();
		// One lookup per level. This ends only if the parent chain reaches null or a tenant. When
		// no tenant is found, orgId runs out to null and the user's own org is returned.
		while (orgId != null && !OrgHierarchy.isTenant(orgId, connection)) {
			orgId = OrgHierarchy.getParent(orgId, connection);
		}
		return orgId != null ? orgId : getOrgId();
	}

	/** The user id of the session's user, or null. */
	protected Long getCurrentUserId() {
		return session == null ? null : session.getUserIdId();
	}

	/** The SecSign ID of the session's user, or null. */
	protected SecSignID getSessionUser() {
		return accessChecker.getCurrentUser();
	}

	/** The language of the answer: the client's, else the user's, else English. */
	protected String getLanguage() {
		if (language != null && !language.isBlank()) {
			return language;
		}
		// The user is looked up only with a session.
		final SecSignID user = session == null ? null : getSessionUser();
		return user != null && user.getLanguage() != null ? user.getLanguage() : "en";
	}

	protected Locale getLocale() {
		return Locale.forLanguageTag(getLanguage());
	}

	/** The server's URL as the client reached it (scheme, host and port). */
	protected String getBaseUrl() {
		return baseUrl;
	}

	/** The client's address. */
	protected InetAddress getClientAddress() {
		return clientAddress;
	}

	/** A value of the server's settings, or null. */
	protected String getSetting(final String key) {
		// requestContext is set by process. Before that, the thread's current context is used.
		return (requestContext != null ? requestContext : RequestContext.current()).getConfiguration().getProperty(key);
	}

	/** The text with the id in the answer's language. */
	protected String getText(final String textId) {
		return (requestContext != null ? requestContext : RequestContext.current()).getMessageSource(getOrgId()).getMessage(textId, getLanguage());
	}

	/** The request thread's database context, for DAOs. */
	protected DbContext getSessionContext() {
		return DbContext.current();
	}

	/** The request the thread serves. */
	protected RequestInfo getRequestInfo() {
		final DbContext thread = DbContext.current();
		// Outside a request thread with its own request info, a new one is made from the path and
		// client address.
		return thread != null && thread.getRequest() != null ? thread.getRequest()
			: new RequestInfo(path, clientAddress == null ? null : clientAddress.getHostAddress());
	}

	/** The tasks running in the server. */
	protected TaskManager getTaskManager() {
		return TaskManager.getInstance();
	}

	/**
	 * Refuses the request unless the user is a system administrator (a member of the SysAdmin
	 * group of his org).
	 */
	protected void checkRole(final RequestContext context, final Connection connection) throws PortalException {
		try {
			// Not a member gives 403. A failure to read the roles gives 500.
			if (!accessChecker.isMember(PermissionRole.SYSADMIN_GROUP, context, connection)) {
				throw new PortalException("User '" + accessChecker.getUserName() + "' has not the role to manage organizations.", 403);
			}
		}
		catch (final SQLException e) {
			throw new PortalException("Cannot read the roles of user '" + accessChecker.getUserName() + "': " + e.getMessage(), 500, e);
		}
	}

	/**
	 * Whether the user may call the method, or holds one of the tenant roles in his org.
	 */
	protected boolean isAllowed(final String permission, final List<TenantRoleType> roles, final RequestContext context) {
		// The method permission is checked first. The roles are checked by display name only when
		// it is missing.
		if (accessChecker.hasAccess(permission, context, connection)) {
			return true;
		}
		// roles must not be null; an empty list leaves the permission alone to decide. A failure
		// to read the roles is logged and counts as not allowed.
		try {
			for (final TenantRoleType role : roles) {
				if (accessChecker.isMember(role.getDisplayName(), context, connection)) {
					return true;
				}
			}
		}
		catch (final SQLException e) {
			Log.warn("Cannot read the roles of user '" + accessChecker.getUserName() + "': " + e.getMessage());
		}
		return false;
	}

	/** Whether the request comes from a logged-in user. */
	protected boolean isAuthorizedRequest() {
		return session != null && session.getUserIdId() != null;
	}

	/** The checker of the request's user, who is its current user. */
	protected AccessChecker getContext() {
		return accessChecker;
	}

	/** The server's context. */
	protected RequestContext getPortalContext() {
		return requestContext != null ? requestContext : RequestContext.current();
	}

	/** The start of the log lines of the request: the class, the path and the user. */
	protected String getLogPrefix() {
		// Needs the checker, so it works only after init.
		return getClass().getSimpleName() + " " + path + " (" + accessChecker.getUserName() + ")";
	}

	/** The request does not fit the state of what it names (409). */
	protected PortalException unexpectedState() {
		return new PortalException("The request " + path + " does not fit the current state.", 409);
	}


	// ---- the names users may be given, lock tickets and e-mail confirmations, reports to the admins

	/** The checks of the names (SecSign IDs) users may be given. */
	protected NameValidator getNameValidator() {
		return new NameValidator();
	}

	/** The service of the SecSign IDs' lock tickets and e-mail confirmations. */
	protected EmailValidator getEmailValidator() {
		return new EmailValidator();
	}

	/** Reports an event the admins must know of (a SecSign ID locked, a failed lock) to the server's log. */
	protected void reportError(final String message) {
		Log.error(message);
	}

	// ---- SecSign IDs

	/** The service that looks up, creates and activates SecSign IDs, for the request. */
	protected SecSignIdService2 getSecSignIdService() throws ConfigException {
		return ServiceLocator.getInstance().getSecSignIdService();
	}

	/**
	 * The name the org's users know its service by: the org's name, else its short name; null
	 * for an unknown org.
	 */
	protected String getServiceName(final Long orgId, final Connection connection) throws SQLException {
		final Org org = orgId == null ? null : DaoFactory.getDao(OrgHierarchy.class).findById(orgId, connection);
		// The short name is used only when the name is null.
		return org == null ? null : org.getName() != null ? org.getName() : org.getShortName();
	}

	/**
	 * The SecSign ID with the name in the org (ignoring case); null if there is none and it is
	 * not required.
	 *
	 * @throws ConfigException (code 2) if it is required and there is none
	 */
	protected SecSignID loadSecSignId(final String name, final Long orgId, final boolean required, final RequestContext context, final Connection connection) throws SQLException, ConfigException {
		return new SecSignIdDao2(context, DbContext.current()).findByName(name, orgId, required, connection);
	}

	/**
	 * The SecSign ID with the name in the org or the orgs above it; null if there is none and it
	 * is not required.
	 *
	 * @throws ConfigException (code 2) if it is required and there is none
	 */
	protected SecSignID resolveSecSignId(final String name, final Long orgId, final boolean required, final RequestContext context, final Connection connection) throws SQLException, ConfigException {
		return new SecSignIdDao2(context, DbContext.current()).findByNameCascading(name, orgId, required, connection);
	}

	/** The SecSign ID with the name as seen from the user's org (see resolveSecSignId). */
	protected SecSignID findSecSignId(final String name, final boolean required, final RequestContext context, final Connection connection) throws SQLException, ConfigException {
		return resolveSecSignId(name, getOrgId(), required, context, connection);
	}

	/** The SecSign ID with the id, or null. */
	protected SecSignID findSecSignIdById(final Long id, final RequestContext context, final Connection connection) throws SQLException {
		return id == null ? null : new SecSignIdDao2(context, DbContext.current()).findById(id, connection);
	}

	// ---- rendering

	/** A template of the class path (e.g. "pattern/pattern_task_listitem.html"). */
	protected StringBuilder loadPattern(final String name) {
		try {
			return new StringBuilder(new String(ResourceLoader.load("/" + name), StandardCharsets.UTF_8));
		}
		catch (final IOException e) {
			throw new IllegalStateException("The template " + name + " cannot be read: " + e.getMessage(), e);
		}
	}

	/** The templates one after another. */
	protected StringBuilder loadPatterns(final String... names) {
		final StringBuilder page = new StringBuilder();
		for (final String name : names) {
			page.append(loadPattern(name));
		}
		return page;
	}

	/** The start of the list view of the items of the name. */
	protected StringBuilder startListView(final String name) {
		final StringBuilder page = loadPattern("pattern/pattern_listview_start.html");
		StringUtils.fillTemplate(page, Map.of("%patternname%", name, "%resturl%", path, "%classname%", getClass().getSimpleName()), true);
		return page;
	}

	/**
	 * The "%key%" placeholders of the values (keys in lower case), with the request's
	 * "%resturl%" and "%classname%".
	 */
	protected Map<String, String> buildPlaceholders(final Map<String, ?> values) {
		final Map<String, String> placeholders = new LinkedHashMap<>();
		placeholders.put("%resturl%", path);
		placeholders.put("%classname%", getClass().getSimpleName());
		if (values != null) {
			for (final Map.Entry<String, ?> e : values.entrySet()) {
				// Keys that start with "%" are kept as given, case included. Others are
				// lower-cased and wrapped: "DocName" gives "%docname%". Keys of the values replace
				// "%resturl%" and "%classname%" if they name them.
				final String key = e.getKey().startsWith("%") ? e.getKey() : "%" + e.getKey().toLowerCase(Locale.ROOT) + "%";
				placeholders.put(key, e.getValue() == null ? "" : asString(e.getValue()));
			}
		}
		return placeholders;
	}

	/** The placeholders of the first map and then of the second. */
	protected Map<String, String> buildPlaceholders(final Map<String, ?> first, final Map<String, ?> second) {
		final Map<String, String> placeholders = buildPlaceholders(first);
		// Entries of the second map replace entries of the first with the same key.
		placeholders.putAll(buildPlaceholders(second));
		return placeholders;
	}

	protected Map<String, String> toPlaceholderMap(final Map<String, ?> values) {
		return buildPlaceholders(values);
	}

	protected Map<String, String> toReplacements(final Map<String, ?> values) {
		return buildPlaceholders(values);
	}

	/**
	 * The list view of the items (a map of item maps): the list start, an item pattern
	 * ("pattern/pattern_&lt;name&gt;_listitem.html") per item in key order, and the list end (the
	 * empty-list pattern when there are none).
	 */
	@SuppressWarnings("unchecked")
	protected StringBuilder renderList(final Map<String, ?> items, final String name, final boolean escape) {
		final StringBuilder page = startListView(name);
		if (items == null || items.isEmpty()) {
			page.append(loadPattern("pattern/pattern_listview_empty.html"));
		}
		else {
			final StringBuilder itemPattern = loadPattern("pattern/pattern_" + name + "_listitem.html");
			final List<String> keys = new ArrayList<>(items.keySet());
			// Keys sort as text, so "10" comes before "2".
			Collections.sort(keys);
			for (final String key : keys) {
				final Object item = items.get(key);
				// Each item fills its own copy, so the pattern stays unfilled for the next one.
				final StringBuilder entry = new StringBuilder(itemPattern);
				// An item that is not a map is shown through "%value%".
				StringUtils.fillTemplate(entry, buildPlaceholders(item instanceof Map ? (Map<String, ?>) item : Map.of("value", String.valueOf(item))), escape);
				page.append(entry);
			}
		}
		page.append(loadPattern("pattern/pattern_listview_end.html"));
		return page;
	}

	protected StringBuilder renderTable(final Map<String, ?> items, final String name, final boolean escape) {
		return renderList(items, name, escape);
	}

	protected StringBuilder renderTemplate(final Map<String, ?> items, final String name, final boolean escape) {
		return renderList(items, name, escape);
	}

	protected StringBuilder buildListPage(final Map<String, ?> items, final String name, final boolean escape) {
		return renderList(items, name, escape);
	}

	/** The keys of the map of item maps, ordered by the items' field (ignoring case). */
	protected List<String> getSortedKeys(final Map<String, ?> items, final String field) {
		final List<String> keys = new ArrayList<>(items.keySet());
		keys.sort((a, b) -> {
			// Items that are not maps, or lack the field, sort as "" and come first. List.sort is
			// stable, so equal values keep the map's key order.
			final String va = items.get(a) instanceof Map ? asString(((Map<?, ?>) items.get(a)).get(field)) : null;
			final String vb = items.get(b) instanceof Map ? asString(((Map<?, ?>) items.get(b)).get(field)) : null;
			return String.CASE_INSENSITIVE_ORDER.compare(va == null ? "" : va, vb == null ? "" : vb);
		});
		return keys;
	}

	/** The object as JSON. */
	public static String toJson(final Object value) {
		return gson.toJson(value);
	}

	/** A JSON text as a map (empty for an empty text). */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> fromJson(final String json) {
		// The JSON text "null" also gives an empty map. JSON numbers come back as Double, which
		// asString turns back into whole numbers.
		final Map<String, Object> map = json == null || json.isBlank() ? null : gson.fromJson(json, LinkedHashMap.class);
		return map == null ? new LinkedHashMap<>() : map;
	}

	/**
	 * The bean's properties by name in lower case: an entity's attributes with its id (see
	 * {@link BaseDao#toDetailMap(BaseConfig)}), another bean's public getters without parameters;
	 * dates in the format {@value #DATE_FORMAT}.
	 */
	public static Map<String, Object> toMap(final Object bean) {
		final Map<String, Object> map = new LinkedHashMap<>();
		if (bean == null) {
			return map;
		}
		if (bean instanceof BaseConfig) {
			for (final Map.Entry<String, Object> e : BaseDao.toDetailMap((BaseConfig) bean).entrySet()) {
				// Dates of an entity are formatted the same way as those of other beans.
				map.put(e.getKey(), e.getValue() instanceof Date ? new SimpleDateFormat(DATE_FORMAT).format((Date) e.getValue()) : e.getValue());
			}
			return map;
		}
		// getMethods also returns inherited public methods, in no fixed order, so the map's key
		// order may vary.
		for (final Method getter : bean.getClass().getMethods()) {
			final String name = getter.getName();
			final int start = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
			// Bare "get" and "is", getters with parameters, static methods and the listed
			// framework getters are skipped.
			if (start == 0 || name.length() == start || getter.getParameterCount() != 0 || Modifier.isStatic(getter.getModifiers())
					|| getter.getDeclaringClass() == Object.class || name.equals("getClass") || name.equals("getMetadata")
					|| name.equals("getSetFieldNames") || name.equals("getKeyFields") || name.equals("getIdFieldName")) {
				continue;
			}
			final Class<?> type = getter.getReturnType();
			// Only simple values are kept; nested objects and collections are left out of the map.
			if (!(type.isPrimitive() || Number.class.isAssignableFrom(type) || type == String.class || type == Boolean.class || Date.class.isAssignableFrom(type))) {
				continue;
			}
			try {
				Object value = getter.invoke(bean);
				if (value instanceof Date) {
					value = new SimpleDateFormat(DATE_FORMAT).format((Date) value);
				}
				// "getUserName" becomes the key "username".
				map.put(name.substring(start).toLowerCase(Locale.ROOT), value);
			}
			catch (final ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot read " + name + " of " + bean.getClass().getSimpleName(), e);
			}
		}
		return map;
	}

	// ---- helpers of the signature handlers (remote signatures)

	/** The signature processes of the server that wait for a remote signature provider. */
	protected static ProcessStore getProcessStore() {
		return ProcessStore.getInstance();
	}

	/**
	 * The signature settings of the org (the workflow config, its signature verification settings
	 * and signing time offset among them).
	 */
	protected WorkflowConf getSignatureCheck(final Long orgId, final RequestContext context, final Connection connection) throws PortalException {
		return ServiceLocator.getInstance().getWorkflowConfigService().getConfig(orgId);
	}

	/** The request cannot be served, for the reason given (400). */
	protected PortalException createException(final String message) {
		return new PortalException(message, 400);
	}

	/** The object of the kind with the key does not exist (404). */
	protected PortalException createNotFoundException(final String kind, final Object key) {
		return notFoundException(kind, key);
	}

	/** The object of the kind with the key could not be read (404, with the cause). */
	protected PortalException createNotFoundException(final String kind, final Object key, final Exception cause) {
		return new PortalException(kind + " '" + key + "' does not exist: " + cause.getMessage(), 404, cause);
	}

	/**
	 * A failure while serving the request, with its message: a PortalException keeps its status,
	 * any other exception is an internal error (500).
	 */
	protected PortalException wrapException(final String message, final Exception cause) {
		return wrapError(message, cause);
	}

	/** The first of the settings of the names that is set, or null. */
	protected String getConfigValue(final String[] names) {
		for (final String name : names) {
			final String value = getSetting(name);
			// Only null means unset; the first value that is not null is returned.
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/** Whether the request's action (its first path parameter) is one of the names. */
	protected boolean isActionOneOf(final String... actions) {
		// Compared with the first path segment, case-sensitive. Without parameters nothing
		// matches.
		final String action = hasParams() ? getParam(0) : null;
		for (final String name : actions) {
			if (name.equals(action)) {
				return true;
			}
		}
		return false;
	}

	/** The host name the client reached the server by (from the request's base URL), or null. */
	protected String getHostName() {
		try {
			// A base URL that URI cannot parse gives null instead of an error.
			return baseUrl == null || baseUrl.isEmpty() ? null : java.net.URI.create(baseUrl).getHost();
		}
		catch (final IllegalArgumentException e) {
			return null;
		}
	}

	/** The text with the id in the answer's language, its placeholders (e.g. %docname%) replaced by the values. */
	protected String getMessage(final String textId, final Map<String, String> values) {
		String text = getText(textId);
		for (final Map.Entry<String, String> value : values.entrySet()) {
			// The keys are replaced literally, so they must include their percent signs. A null
			// value becomes "null". Later entries also replace their keys inside values put in
			// earlier.
			text = text.replace(value.getKey(), String.valueOf(value.getValue()));
		}
		return text;
	}

	/** The user id that history entries of the request name: the session's user, or null. */
	protected Long getUserIdForLog() {
		return getCurrentUserId();
	}

	/**
	 * The start of the answer of a remote signature: the provider it is made at (id, name and type).
	 */
	protected Map<String, Object> getProviderResult(final welroren.secpki.bo.RemoteSigProv provider, final RequestContext context) {
		final Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("remotesigprovid", provider.getId());
		answer.put("remotesigprovname", provider.getName());
		answer.put("remotesigprovtype", provider.getRemSigProvTypeId());
		return answer;
	}

	// ---- the request as a task

	@Override
	public String getTaskType() {
		return "RestRequest";
	}

	@Override
	public String getName() {
		return path;
	}

	@Override
	public float getProgress() {
		// 1 once finished, even after a failure. A one-step request shows 0 until then; 3 of 12
		// items give 0.25.
		if (finished) {
			return 1f;
		}
		return totalDocs > 0 ? (float) processedCount / totalDocs : 0f;
	}

	@Override
	public long getCurNumProcessed() {
		// A one-step request counts as 0 of 1, then 1 of 1.
		if (totalDocs > 0) {
			return processedCount;
		}
		return finished ? 1L : 0L;
	}

	@Override
	public long getMaxNumProcessed() {
		return totalDocs > 0 ? totalDocs : 1L;
	}

	@Override
	public String getCurItemProcessed() {
		return currentDocName != null ? currentDocName : path;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public Thread getThread() {
		// Null before process starts and after it ends.
		return finished ? null : thread;
	}

	/** Stops the request: interrupts its thread. */
	@Override
	public void cancel() {
		// The flag is set before the interrupt, so code woken by the interrupt sees it.
		// Interrupting alone only wakes blocking calls; the handler's loop must check canceled.
		canceled = true;
		final Thread running = getThread();
		if (running != null) {
			running.interrupt();
		}
	}

	/** Whether the request was asked to stop. */
	protected boolean isCanceled() {
		return canceled;
	}

	// ---- user status and group details of the user lists

	/**
	 * A user's status for the answer: "statustypeid" and "status" (the status type's name); with
	 * details also "statuschangedate", "statusdescription" and "pinerrorcount".
	 */
	protected Map<String, Object> buildStatus(final welroren.user.bo.UserStatus status, final RequestContext context, final Connection conn,
			final boolean details) throws SQLException {
		final Map<String, Object> answer = new LinkedHashMap<>();
		final Long typeId = status.getUserStatusTypeId();
		answer.put("statustypeid", typeId);
		// The status type is read only when the status names one.
		final welroren.user.bo.UserStatusType type = typeId == null ? null : new UserStatusTypeDao(context, getSessionContext()).findById(typeId, conn);
		answer.put("status", type == null ? null : type.getName());
		if (details) {
			answer.put("statuschangedate", status.getStatusChangeDate());
			answer.put("statusdescription", status.getStatusDescription());
			answer.put("pinerrorcount", status.getPinErrorCount());
		}
		return answer;
	}

	/** Puts a status of {@link #buildStatus} into a row's placeholders: "%key%" -> value ("" for none). */
	protected void applyStatus(final Map<String, String> itemData, final Map<String, Object> status) {
		for (final Map.Entry<String, Object> entry : status.entrySet()) {
			// Keys are used as given, not lower-cased as in buildPlaceholders.
			itemData.put("%" + entry.getKey() + "%", entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
		}
	}

	/** A user group for the answer: its fields (lower-case names) and "membercount". */
	protected Map<String, Object> buildGroupDetails(final welroren.user.bo.UserGroup group, final Connection conn) throws SQLException {
		final Map<String, Object> details = toMap(group);
		// Reads all member ids of the group to count them, one query per group.
		details.put("membercount", DaoFactory.getDao(UserGroupDao2.class).findUserIds(group.getId(), conn).length);
		return details;
	}

	@Override
	public Long getOrganizationId() {
		return getOrgId();
	}

	/**
	 * A helper of the handler: a new one of the type, made for the handler (its constructor takes
	 * the handler).
	 */
	protected <T> T getHelper(final Class<T> type, final AbstractRestHandler owner) {
		try {
			// getConstructor finds only a public constructor whose parameter is exactly
			// AbstractRestHandler. A constructor taking a subclass is not found.
			return type.getConstructor(AbstractRestHandler.class).newInstance(owner);
		}
		catch (final ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot make the helper " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The Content Security Policy of the handler's pages: unless the handler names more, the
	 * default sources ('self') only.
	 */
	protected List<CspDirective> getContentSecurityPolicy() {
		return newCspBuilder().build();
	}

	/** A builder of a Content Security Policy, with the default sources. */
	protected CspBuilder newCspBuilder() {
		return new CspBuilder();
	}

	/** The CORS headers of the handler's answers: none unless the handler names them. */
	protected List<HttpHeader> getCorsHeaders() {
		return Collections.emptyList();
	}

	/**
	 * A new session of the type for a flow the request starts (e.g. an eID identification, type
	 * {@value EidServerSession#TYPE}) in the org of the request, kept by the server.
	 *
	 * @param sessionId the session's id; null for a new one
	 * @param userName the user the session is for, or null
	 * @param restore whether an existing session of the id may be taken up
	 * @throws PortalException (500) for a type the server makes no sessions of
	 */
	@Override
	public ApplicationSession createSession(final String sessionId, final String userName, final int type, final boolean restore) throws PortalException {
		final SessionManager sessions = getPortalContext().getSessionManager();
		final ApplicationSession existing = sessions.getSession(sessionId);
		// A restored session is returned whatever its type; the type is checked only for new ones.
		if (restore && existing != null) {
			return existing;
		}
		final String id = sessionId != null ? sessionId : SessionManager.newSessionId();
		final ApplicationSession created;
		// Only eID sessions are made; any other type fails after the existing session was looked
		// up.
		if (type == EidServerSession.TYPE) {
			created = new EidServerSession(id, getOrganizationId(), userName);
		}
		else {
			throw new PortalException("The server makes no sessions of type " + type + ".", 500);
		}
		sessions.addSession(created);
		return created;
	}

	/** The session the request is served in: its user's, or a visitor's (no user). */
	public ApplicationSession getSession() {
		return session;
	}

	/** The method of the request (GET, POST or DELETE). */
	protected int getMethod() {
		return method;
	}

	/**
	 * The integer of the text.
	 *
	 * @throws NumberFormatException if it is none
	 */
	public static Integer parseInteger(final String text) {
		// A null text gives a NullPointerException. A value beyond the int range gives a
		// NumberFormatException.
		return Integer.valueOf(text.trim());
	}
}
