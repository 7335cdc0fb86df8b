package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * <p>The HTTP listener of the REST resources: {@code /rest/<v>/<Resource>[/<param>...]}. Each
 * request is served on a request thread of its own ({@link DbContext}) with a request registry
 * holding the server's context, a database connection and the user's session; a new handler of
 * the resource (an {@link AbstractRestHandler}) serves it, and its answer is sent as JSON (or, when
 * the client asks for HTML, the page the handler hands the session to, else the handler's HTML
 * view, where it has one). The connection is
 * committed when the handler succeeds and rolled back when it fails.
 *
 * <p>The user's session is named by the cookie {@value #SESSION_COOKIE}; the sessions are the
 * server's ({@link SessionManager}), added by the login. A request without one is served in a new
 * visitor's session (no user), which the cookie names once a handler keeps it (a login started);
 * a handler that ends the request's session (a logout) has the cookie removed. Only the handlers
 * for users who are not logged in ({@link LockingHandler}: login, lock) serve a visitor; the others
 * refuse him (401). A request of an external signer that holds the secret of his link is served by
 * the signature portal's resources in the session the secret opens.
 */
public final class RestServer
{
	/** The cookie naming the session of the request's user. */
	public static final String SESSION_COOKIE = "SECSIGNID_SESSION";

	/**
	 * The resources and their handler classes. Each resource is named as in the permission
	 * names its handler checks ("welroren.secsignid.rest.&lt;v&gt;.&lt;Resource&gt;.&lt;method&gt;").
	 * Handler classes are looked up by name, so a resource whose handler is not part of the build
	 * answers 404.
	 */
	private static final Map<String, String> ROUTES = Map.ofEntries(
		Map.entry("v1/Organization", "OrganizationHandler"),
		Map.entry("v1/TenantUsers", "TenantUserHandler"),
		Map.entry("v1/Task", "RunningTaskHandler"),
		Map.entry("v1/TenantConfiguration", "OrgInheritingConfigHandler"),
		Map.entry("v1/SignUp", "SignUpAdminResource"),
		Map.entry("signatureportal/v1/RemoteSignature", "RemoteSignature"),
		Map.entry("custom/v1/DashboardSettings", "OrgThemeHandler"),
		Map.entry("v2/Device", "MobileDeviceHandler"),
		Map.entry("v2/Eid", "EidHandler"),
		Map.entry("v2/Login", "LoginResource"),
		Map.entry("v2/TwoStepAuth", "TwoStepAuthHandler"),
		Map.entry("v1/SecSignIdLock", "SecSignIdLockHandler"),
		Map.entry("v2/UserContingent", "UserContingentRestHandler"),
		Map.entry("v2/UserContingentHistory", "UserContingentHistoryHandler"),
		Map.entry("v2/UserContingentUsers", "UserContingentUsersHandler"),
		Map.entry("v2/UserContingentPayment", "StripeContingentPaymentHandler"),
		Map.entry("v2/UserContingentPaymentConfiguration", "UcPaymentItemSettingsHandler"),
		Map.entry("v2/StripeConfiguration", "StripeConfigResource"),
		Map.entry("v2/StripeTransaction", "StripeTransactionResource"),
		Map.entry("signatureportal/v1/SPWorkflow", "SPWorkflowHandler"),
		Map.entry("signatureportal/v1/SPPortfolio", "SPPortfolioHandler"),
		Map.entry("signatureportal/v1/SPPortfolioStatus", "SPPortfolioStatusHandler"),
		Map.entry("signatureportal/v1/SPWorkflowStep", "SPWorkflowStepHandler"),
		Map.entry("signatureportal/v1/SPWorkflowDocument", "SPWorkflowDocumentHandler"));

	/** The path of the pages of the dashboard and the signature portal. */
	static final String UI_PATH = "/rest/signatureportal/v1/ui/";

	private final RequestContext context;
	private final HttpServer server;
	private final ExecutorService threads;

	private RestServer(RequestContext context, HttpServer server, ExecutorService threads)
	{
		this.context = context;
		this.server = server;
		this.threads = threads;
	}

	/**
	 * Starts listening on the port (0: any free port).
	 *
	 * @throws IOException if the port cannot be bound
	 */
	public static RestServer start(RequestContext context, int port) throws IOException
	{
		AtomicInteger count = new AtomicInteger();
		// Each request thread is a DbContext, named "rest-1", "rest-2", and so on. This lets
		// DbContext.current() in startRequest find it.
		ExecutorService threads = Executors.newCachedThreadPool(task -> new DbContext(task, "rest-" + count.incrementAndGet()));
		// A backlog of 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		RestServer rest = new RestServer(context, server, threads);
		server.createContext("/rest/", rest::serve);
		// HttpServer serves a request by the context with the longest matching path. So UI_PATH,
		// though below "/rest/", goes to servePage.
		server.createContext(UI_PATH, rest::servePage);
		server.createContext(PlaceholderFiller.LOGOUT_URL, rest::logout);
		// Without this executor the exchanges would not run on DbContext threads.
		server.setExecutor(threads);
		server.start();
		Log.info("The REST listener listens on port " + rest.getPort());
		return rest;
	}

	/** The port the listener listens on. */
	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** Stops listening and ends the request threads. */
	public void stop()
	{
		server.stop(0);
		// stop(0) does not wait for exchanges. shutdownNow() interrupts the requests still
		// running.
		threads.shutdownNow();
	}

	/** Adds a logged-in user's session to the server's; requests name it by its id in the cookie. */
	public static void addSession(ApplicationSession session)
	{
		RequestContext.current().getSessionManager().addSession(session);
	}

	/** Ends a session. */
	public static void removeSession(String sessionId)
	{
		RequestContext.current().getSessionManager().removeSession(sessionId);
	}

	/**
	 * The handler class of the resource path after "/rest/", e.g. "v1/Organization/5", and the
	 * length of the resource's part of it; null when no resource has the path.
	 */
	static Map.Entry<String, Integer> route(String path)
	{
		// ROUTES has no defined order. The first match wins, so no resource may be a
		// prefix-plus-"/" of another.
		for (Map.Entry<String, String> e : ROUTES.entrySet())
		{
			String resource = e.getKey();
			// The "/" keeps "v2/UserContingent" from taking "v2/UserContingentHistory".
			if (path.equals(resource) || path.startsWith(resource + "/"))
			{
				// E.g. "v1/Organization/5" gives 15, the length of "v1/Organization".
				return Map.entry(AbstractRestHandler.class.getPackageName() + "." + e.getValue(), resource.length());
			}
		}
		return null;
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String contentType = "application/json; charset=UTF-8";
		String reply;
		String path = exchange.getRequestURI().getPath();
		String name = exchange.getRequestMethod() + " " + path;
		DbContext thread = startRequest(exchange, name);
		AbstractRestHandler handler = null;
		Connection connection = null;
		String cookie = findCookie(exchange);
		ApplicationSession session = context.getSessionManager().getSession(cookie);
		try
		{
			handler = newHandler(path.substring("/rest/".length()));
			int method = toMethod(exchange.getRequestMethod());
			// an external signer reaches the signature portal's resources by the secret of his link (the session it opens)
			boolean signer = session == null && handler instanceof AbstractBaseHandler && hasSignerSecret(path.split("/"), parseQuery(exchange.getRequestURI().getRawQuery()));
			// The refusal comes before openRequest, so a refused request never opens a connection.
			if (!(handler instanceof LockingHandler) && !signer && (session == null || !session.isLoggedIn()))
			{
				throw new PortalException("No user is logged in: log in first (/rest/v2/Login).", 401);
			}
			connection = ServerMain.openRequest(context);
			if (session != null && session.isLoggedIn())
			{
				// Only a logged-in session is registered; a visitor's is not.
				ServiceLocator.getInstance().register(ApplicationSession.class, session);
			}
			Map.Entry<String, Integer> route = route(path.substring("/rest/".length()));
			// route() cannot be null here: newHandler() succeeded on the same path. E.g. a
			// remainder of "/5" splits to "" and "5", and decode drops the "".
			String rest = path.substring("/rest/".length() + route.getValue());
			List<String> params = decode(Arrays.asList(rest.split("/")));
			handler.init(method, path, params, parseQuery(exchange.getRequestURI().getRawQuery()), readBody(exchange),
				session != null || signer ? session : new ApplicationSession(SessionManager.newSessionId(), null, null), baseUrl(exchange),
				language(exchange), exchange.getRemoteAddress().getAddress(), connection);
			// The handler is listed as a running task until the finally block removes it, even on
			// failure.
			TaskManager.getInstance().add(handler);
			Map<String, Object> answer = handler.process(context, connection);
			// The commit comes before the cookie, the headers and any HTML rendering.
			context.commit(connection);
			setCookie(exchange, cookie, session, handler.getSession());
			for (HttpHeader header : handler.getCorsHeaders())
			{
				exchange.getResponseHeaders().add(header.getName(), header.getValue());
			}
			reply = AbstractRestHandler.toJson(answer);
			String accept = exchange.getRequestHeaders().getFirst("Accept");
			if (accept != null && accept.startsWith("text/html"))
			{
				// the page the handler hands the session to, else the handler's view (rendered once: a
				// view may take its values out of the answer) in the dashboard
				SessionHandler page = handler.createPage(connection);
				StringBuilder view = page != null ? null : handler.renderPage();
				StringBuilder html = page != null ? page.render() : view == null ? null : new AdminDashboardPage(handler, connection)
				{
					@Override
					protected StringBuilder loadTemplate()
					{
						return view;
					}
				}.render();
				// Without a page or a view, the JSON reply stands.
				if (html != null)
				{
					reply = html.toString();
					contentType = "text/html; charset=UTF-8";
					StringBuilder policy = new StringBuilder();
					for (CspDirective directive : handler.getContentSecurityPolicy())
					{
						// The directives are joined as "a; b; c".
						policy.append(policy.length() == 0 ? "" : "; ").append(directive);
					}
					exchange.getResponseHeaders().set("Content-Security-Policy", policy.toString());
				}
			}
		}
		catch (PortalException | ConfigException e)
		{
			status = status(e);
			reply = error(e, status, connection);
		}
		catch (IllegalArgumentException e)
		{
			status = 400;
			reply = error(e, 400, connection);
		}
		catch (SQLException | RuntimeException e)
		{
			status = 500;
			Log.error(e, "The request " + name + " failed.");
			reply = error(e, 500, connection);
		}
		finally
		{
			if (handler != null)
			{
				TaskManager.getInstance().remove(handler);
			}
			endRequest(connection, thread);
		}
		// The reply is sent after the connection is closed. An IOException while sending goes to
		// HttpServer.
		send(exchange, status, contentType, reply);
	}

	/**
	 * Serves a page below {@value #UI_PATH}: "Dashboard", the dashboard's start page, for the
	 * user of the session; without a session the page is refused (401). Another name is a page of
	 * the signature portal, the class &lt;name&gt;Page (e.g. "SignatureEditor"): a new one serves
	 * the request like a REST handler, in the session of the logged-in user, or, for an external
	 * signer, in the one it opens with the secret of his link (a path segment "V4_..."); without
	 * either it is refused (401). A GET answers the page's HTML, another method the page's values
	 * (JSON).
	 */
	private void servePage(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String reply;
		String path = exchange.getRequestURI().getPath();
		String name = exchange.getRequestMethod() + " " + path;
		DbContext thread = startRequest(exchange, name);
		String contentType = "text/html; charset=UTF-8";
		Connection connection = null;
		PageRequest page = null;
		AbstractBaseHandler portalPage = null;
		try
		{
			// The split always gives at least one segment. An empty remainder gives [""], which
			// newPage refuses with 404. "Dashboard/" gives ["Dashboard"].
			String[] segments = path.substring(UI_PATH.length()).split("/");
			ApplicationSession session = context.getSessionManager().getSession(findCookie(exchange));
			boolean loggedIn = session != null && session.isLoggedIn();
			Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
			if (!"Dashboard".equals(segments[0]))
			{
				// The page is looked up before access is checked, so an unknown page answers 404
				// even to a visitor.
				portalPage = newPage(segments[0], path);
				if (!loggedIn && !hasSignerSecret(segments, query))
				{
					throw new PortalException("The page " + path + " is shown to logged-in users and to external signers by their link only.", 401);
				}
				int method = toMethod(exchange.getRequestMethod());
				connection = ServerMain.openRequest(context);
				if (loggedIn)
				{
					ServiceLocator.getInstance().register(ApplicationSession.class, session);
				}
				// Segment 0 is the page name and is not a parameter.
				List<String> params = decode(Arrays.asList(segments).subList(1, segments.length));
				portalPage.init(method, path, params, query, readBody(exchange), loggedIn ? session : null, baseUrl(exchange), language(exchange),
					exchange.getRemoteAddress().getAddress(), connection);
				TaskManager.getInstance().add(portalPage);
				Map<String, Object> answer = portalPage.process(context, connection);
				if (method == AbstractRestHandler.GET)
				{
					// The page is rendered after process() and before the commit.
					reply = portalPage.createPage(connection).render().toString();
				}
				else
				{
					reply = AbstractRestHandler.toJson(answer);
					contentType = "application/json; charset=UTF-8";
				}
				context.commit(connection);
			}
			else
			{
				if (!loggedIn)
				{
					throw new PortalException("The page " + path + " is shown to logged-in users only.", 401);
				}
				connection = ServerMain.openRequest(context);
				ServiceLocator.getInstance().register(ApplicationSession.class, session);
				page = new PageRequest(path, session);
				TaskManager.getInstance().add(page);
				reply = new AdminDashboardPage(page, connection).render().toString();
				context.commit(connection);
			}
		}
		catch (PortalException e)
		{
			status = status(e);
			// Here error() only rolls back and logs; its JSON is dropped for an HTML page.
			error(e, status, connection);
			reply = errorPage(status, e.getMessage());
		}
		catch (SQLException | ConfigException | RuntimeException e)
		{
			// A ConfigException here always gives 500, unlike in serve().
			status = 500;
			Log.error(e, "The page " + name + " failed.");
			error(e, status, connection);
			reply = errorPage(status, "The page cannot be shown.");
		}
		finally
		{
			if (page != null)
			{
				// finish() runs before the page leaves the task list.
				page.finish();
				TaskManager.getInstance().remove(page);
			}
			if (portalPage != null)
			{
				TaskManager.getInstance().remove(portalPage);
			}
			endRequest(connection, thread);
		}
		send(exchange, status, contentType, reply);
	}

	/**
	 * Tells the request's thread (its DbContext, if it has one) of the request; returns that
	 * context.
	 */
	private static DbContext startRequest(HttpExchange exchange, String name)
	{
		// This is null when the thread is not a DbContext. The request is then not recorded.
		DbContext thread = DbContext.current();
		if (thread != null)
		{
			thread.setRequest(new RequestInfo(name, exchange.getRemoteAddress().getAddress().getHostAddress(), exchange.getRequestHeaders().getFirst("User-Agent"),
				parseQuery(exchange.getRequestURI().getRawQuery())));
		}
		return thread;
	}

	/**
	 * Closes the request's connection (if it opened one) and tells its thread that it has ended.
	 */
	private void endRequest(Connection connection, DbContext thread)
	{
		if (connection != null)
		{
			context.close(connection);
		}
		if (thread != null)
		{
			// This is cleared so a pooled thread does not report its last request when it is
			// reused.
			thread.setRequest(null);
		}
	}

	/**
	 * @return the path segments URL-decoded, without the empty ones
	 */
	private static List<String> decode(List<String> segments)
	{
		List<String> params = new ArrayList<>();
		for (String segment : segments)
		{
			if (!segment.isEmpty())
			{
				// Decoding happens after the split, so "a%2Fb" stays one parameter, "a/b". A "+"
				// becomes a space.
				params.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/**
	 * A new page of the signature portal: the class &lt;name&gt;Page, a page (not abstract) of the
	 * portal's handlers.
	 *
	 * @throws PortalException (404) if there is no such page in the build
	 */
	private static AbstractBaseHandler newPage(String name, String path) throws PortalException
	{
		try
		{
			// The pattern allows only letters, starting with a capital. So the path can name only
			// a class "<name>Page" of that package, and no nested or other package.
			Class<?> type = name.matches("[A-Z][A-Za-z]*") ? Class.forName(AbstractBaseHandler.class.getPackageName() + "." + name + "Page") : null;
			if (type != null && AbstractBaseHandler.class.isAssignableFrom(type) && !java.lang.reflect.Modifier.isAbstract(type.getModifiers()))
			{
				// A page class needs a public no-argument constructor; without one the page
				// answers 404.
				return type.asSubclass(AbstractBaseHandler.class).getConstructor().newInstance();
			}
		}
		catch (ReflectiveOperationException e)
		{
			Log.debug("No page class for " + path + ": " + e.getMessage());
		}
		throw new PortalException("No page " + path + ".", 404);
	}

	/**
	 * Whether the page's request holds the secret of an external signer's link: a path segment
	 * "V2_"..."V5_" or the parameter "ExternSecret".
	 */
	private static boolean hasSignerSecret(String[] segments, Map<String, List<String>> query)
	{
		for (String segment : segments)
		{
			// Only the form of a segment, or the presence of the parameter, is checked here.
			if (segment.matches("V[2-5]_.+"))
			{
				return true;
			}
		}
		return query.containsKey("ExternSecret");
	}

	/** A page telling the status of a refused or failed page request. */
	private static String errorPage(int status, String message)
	{
		StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>%status%</title></head>\n"
			+ "<body><h1>%status%</h1><p>%message%</p></body>\n</html>\n");
		StringUtils.replacePlaceholders(page, Map.of("%status%", status, "%message%", message == null ? "" : message), true);
		return page.toString();
	}

	/**
	 * Ends the session of the request's user ({@link PlaceholderFiller#getDefaultLogoutUrl()}) and
	 * sends the client to the dashboard, which then asks for a login.
	 */
	private void logout(HttpExchange exchange) throws IOException
	{
		String cookie = findCookie(exchange);
		if (cookie != null)
		{
			context.getSessionManager().removeSession(cookie);
		}
		// The cookie is removed even when no session was named.
		exchange.getResponseHeaders().set("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
		exchange.getResponseHeaders().set("Location", UI_PATH + "Dashboard/");
		// -1 means a response without a body.
		exchange.sendResponseHeaders(303, -1);
		exchange.close();
	}

	private static void send(HttpExchange exchange, int status, String contentType, String reply) throws IOException
	{
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// The length is in UTF-8 bytes, not chars: "ä" counts 2.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/**
	 * A new handler of the resource path.
	 *
	 * @throws PortalException (404) if no resource has the path or its handler is not in the build
	 */
	private static AbstractRestHandler newHandler(String path) throws PortalException
	{
		Map.Entry<String, Integer> route = route(path);
		if (route == null)
		{
			throw new PortalException("No resource /rest/" + path + ".", 404);
		}
		try
		{
			return Class.forName(route.getKey()).asSubclass(AbstractRestHandler.class).getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new PortalException("The resource /rest/" + path + " is not available.", 404, e);
		}
	}

	private static int toMethod(String method) throws PortalException
	{
		switch (method.toUpperCase(Locale.ROOT))
		{
			case "GET":
				return AbstractRestHandler.GET;
			case "POST":
			case "PUT":
				// PUT is served as POST.
				return AbstractRestHandler.POST;
			case "DELETE":
				return AbstractRestHandler.DELETE;
			default:
				throw new PortalException("The method " + method + " is not supported.", 405);
		}
	}

	/**
	 * The HTTP status of a request that failed with the exception: the status it names, but for
	 * 500; 400 for a refusal with one of the code's own error codes, where the exception's causes
	 * end in one (a code that is no HTTP status: a wrong lock code, an unknown SecSign ID or
	 * ticket); else 500, a fault of the server (the database, a file, a host, a slip).
	 */
	static int status(Exception e)
	{
		Throwable root = e;
		// Only the innermost cause is passed to ownCode(). An own code on an outer exception is
		// not seen here.
		while (root.getCause() != null)
		{
			root = root.getCause();
		}
		int code = e instanceof PortalException ? ((PortalException) e).getErrorCode() : 0;
		// E.g. a PortalException naming 404 gives 404. One naming 500 or 0 gives 400 if the root
		// cause holds an own code such as 1234, else 500.
		return code >= 400 && code < 600 && code != 500 ? code : ownCode(root) != 0 ? 400 : 500;
	}

	/**
	 * The first of the code's own error codes (neither 0 nor an HTTP status) in the exception and
	 * its causes, or 0.
	 */
	private static int ownCode(Throwable e)
	{
		for (; e != null; e = e.getCause())
		{
			int code = e instanceof PortalException ? ((PortalException) e).getErrorCode() : e instanceof ConfigException ? ((ConfigException) e).getCode()
				: e instanceof AuthException ? ((AuthException) e).getCode() : 0;
			if (code != 0 && (code < 400 || code >= 600))
			{
				return code;
			}
		}
		return 0;
	}

	/**
	 * Rolls the request back and answers the exception's message with a code: for a refusal (400)
	 * the first of the code's own error codes in the exception and its causes (or 400), else the
	 * code a portal error names, else the status.
	 */
	private String error(Exception e, int status, Connection connection)
	{
		// A refusal is logged at info without a stack trace and rolled back directly. Other
		// failures go to context.rollback().
		if (connection != null && status >= 400 && status < 500)
		{
			// a refused request: nothing to report but the refusal
			Log.info("Refused: " + e.getMessage());
			try
			{
				connection.rollback();
			}
			catch (SQLException rollbackFailed)
			{
				context.rollback(connection, rollbackFailed);
			}
		}
		else if (connection != null)
		{
			context.rollback(connection, e);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("exception", e.getMessage());
		// E.g. a 404 PortalException answers code 404. A 400 answers the first own code, else 400.
		answer.put("code", e instanceof PortalException && status != 400 ? ((PortalException) e).getErrorCode() : ownCode(e) != 0 ? ownCode(e) : status);
		return AbstractRestHandler.toJson(answer);
	}

	/**
	 * Names the session the handler kept in the cookie, or removes the cookie when the handler
	 * ended the request's session.
	 */
	private void setCookie(HttpExchange exchange, String cookie, ApplicationSession before, ApplicationSession after)
	{
		SessionManager sessions = context.getSessionManager();
		// The session must be the very one the SessionManager holds. It is not re-sent when the
		// cookie already names it.
		if (after != null && sessions.getSession(after.getSessionId()) == after && !after.getSessionId().equals(cookie))
		{
			// HttpOnly hides the cookie from page scripts. SameSite=Strict keeps it off cross-site
			// requests.
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + after.getSessionId() + "; Path=/; HttpOnly; SameSite=Strict");
		}
		else if (before != null && sessions.getSession(before.getSessionId()) == null)
		{
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
		}
	}

	/** The session id the cookie names, or null. */
	private static String findCookie(HttpExchange exchange)
	{
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
		{
			for (String cookie : header.split(";"))
			{
				// The limit of 2 keeps any "=" in the value. The first cookie of that name wins.
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(SESSION_COOKIE))
				{
					return pair[1];
				}
			}
		}
		return null;
	}

	/** The query parameters by name; a parameter without value (a flag) has the value "". */
	static Map<String, List<String>> parseQuery(String query)
	{
		Map<String, List<String>> params = new LinkedHashMap<>();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				if (!pair.isEmpty())
				{
					String[] kv = pair.split("=", 2);
					// E.g. "a=1&a=2&b" gives {a=[1, 2], b=[""]}, in query order.
					params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
						.add(kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
		}
		return params;
	}

	/** The body's members: a JSON object, or form fields. */
	private static Map<String, Object> readBody(HttpExchange exchange) throws IOException, PortalException
	{
		String body;
		try (InputStream in = exchange.getRequestBody())
		{
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
		{
			Map<String, Object> form = new LinkedHashMap<>();
			// A field given once maps to a String; a repeated one maps to its List.
			parseQuery(body).forEach((k, v) -> form.put(k, v.size() == 1 ? v.get(0) : v));
			return form;
		}
		try
		{
			return AbstractRestHandler.fromJson(body);
		}
		catch (RuntimeException e)
		{
			throw new PortalException("The body is no JSON object: " + e.getMessage(), 400, e);
		}
	}

	private static String baseUrl(HttpExchange exchange)
	{
		String host = exchange.getRequestHeaders().getFirst("Host");
		// The scheme is always http. The Host header is taken as given.
		return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
	}

	private static String language(HttpExchange exchange)
	{
		String accept = exchange.getRequestHeaders().getFirst("Accept-Language");
		// E.g. "de-DE,en;q=0.8" gives "de".
		return accept == null || accept.isBlank() ? null : Arrays.stream(accept.split("[,;-]")).findFirst().map(String::trim).orElse(null);
	}
}
