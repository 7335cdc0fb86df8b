/*
 * Stand-in for Microsoft Graph (the API of Azure AD), which cannot be had here: a small HTTP server
 * on localhost that serves, from the users and groups it is given, only the calls that
 * welroren.secsignersigg.AzureGraphClient makes:
 *   GET /v1.0/users?$filter=startswith(mail,'...')&$select=mail
 *   GET /v1.0/users/{userPrincipalName}/memberOf?$select=displayName
 *   GET /v1.0/groups?$filter=startswith(displayName,'...')&$select=displayName
 * Each call needs the header "Authorization: Bearer <the token it was given>" (else 401).
 * Run alone: GraphStandIn <port> <token> [<user principal name> <mail> ...] (prints its base URL).
 */
package stubs.msgraph;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GraphStandIn
{
	private static final Pattern STARTSWITH = Pattern.compile("startswith\\((\\w+),'((?:[^']|'')*)'\\)");

	private final String token;
	/** userPrincipalName -> { mail, group names... } */
	private final Map<String, List<String>> users = new LinkedHashMap<>();
	private final List<String> groups = new ArrayList<>();
	private HttpServer server;

	public GraphStandIn(String token)
	{
		this.token = token;
	}

	/**
	 * Adds a user with its e-mail address (may be null) who is a member of the groups (added too).
	 */
	public GraphStandIn addUser(String userPrincipalName, String mail, String... groupNames)
	{
		List<String> values = new ArrayList<>();
		values.add(mail);
		for (String group : groupNames)
		{
			values.add(group);
			if (!groups.contains(group))
			{
				groups.add(group);
			}
		}
		users.put(userPrincipalName.toLowerCase(Locale.ROOT), values);
		return this;
	}

	public static void main(String[] args) throws IOException
	{
		GraphStandIn standIn = new GraphStandIn(args[1]);
		for (int i = 2; i + 1 < args.length; i += 2)
		{
			standIn.addUser(args[i], args[i + 1]);
		}
		System.out.println("Microsoft Graph stand-in: " + standIn.start(Integer.parseInt(args[0])));
	}

	/**
	 * Starts listening on a free port of localhost; returns the Graph base URL to give the client.
	 */
	public String start() throws IOException
	{
		return start(0);
	}

	/** The same on the port (0: a free one). */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/v1.0/", this::handle);
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/v1.0";
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")))
			{
				send(exchange, 401, error("InvalidAuthenticationToken", "Access token is missing or invalid."));
				return;
			}
			URI uri = exchange.getRequestURI();
			String[] path = uri.getRawPath().substring("/v1.0/".length()).split("/");
			String filter = query(uri, "$filter");
			JsonArray value = new JsonArray();
			if (path.length == 1 && path[0].equals("users") && filter != null)
			{
				Matcher m = matcher(filter, "mail");
				for (List<String> user : users.values())
				{
					if (user.get(0) != null && user.get(0).toLowerCase(Locale.ROOT).startsWith(m.group(2).replace("''", "'").toLowerCase(Locale.ROOT)))
					{
						value.add(object("mail", user.get(0), null));
					}
				}
			}
			else if (path.length == 3 && path[0].equals("users") && path[2].equals("memberOf"))
			{
				List<String> user = users.get(URLDecoder.decode(path[1], StandardCharsets.UTF_8).toLowerCase(Locale.ROOT));
				if (user == null)
				{
					send(exchange, 404, error("Request_ResourceNotFound", "Resource '" + path[1] + "' does not exist."));
					return;
				}
				for (String group : user.subList(1, user.size()))
				{
					value.add(object("displayName", group, "#microsoft.graph.group"));
				}
			}
			else if (path.length == 1 && path[0].equals("groups") && filter != null)
			{
				Matcher m = matcher(filter, "displayName");
				for (String group : groups)
				{
					if (group.toLowerCase(Locale.ROOT).startsWith(m.group(2).replace("''", "'").toLowerCase(Locale.ROOT)))
					{
						value.add(object("displayName", group, null));
					}
				}
			}
			else
			{
				send(exchange, 400, error("BadRequest", "Unsupported request " + uri));
				return;
			}
			// All matches come back in one page without @odata.nextLink, whereas Microsoft Graph
			// splits large result sets into pages.
			JsonObject page = new JsonObject();
			page.add("value", value);
			send(exchange, 200, page);
		}
		catch (IllegalArgumentException e)
		{
			send(exchange, 400, error("BadRequest", e.getMessage()));
		}
	}

	/**
	 * Only a single startswith clause on the expected property is accepted, and any other $filter
	 * gives 400 here, while Microsoft Graph evaluates many more filter forms.
	 */
	private static Matcher matcher(String filter, String property)
	{
		Matcher m = STARTSWITH.matcher(filter);
		if (!m.matches() || !m.group(1).equals(property))
		{
			throw new IllegalArgumentException("Unsupported filter " + filter);
		}
		return m;
	}

	private static String query(URI uri, String name)
	{
		if (uri.getRawQuery() == null)
		{
			return null;
		}
		for (String pair : uri.getRawQuery().split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name))
			{
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static JsonObject object(String property, String value, String odataType)
	{
		JsonObject object = new JsonObject();
		if (odataType != null)
		{
			object.addProperty("@odata.type", odataType);
		}
		object.addProperty(property, value);
		return object;
	}

	private static JsonObject error(String code, String message)
	{
		JsonObject inner = new JsonObject();
		inner.addProperty("code", code);
		inner.addProperty("message", message);
		JsonObject error = new JsonObject();
		error.add("error", inner);
		return error;
	}

	private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException
	{
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
