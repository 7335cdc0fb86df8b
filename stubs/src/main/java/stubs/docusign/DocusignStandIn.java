/*
 * Stand-in for a DocuSign signature appliance, a foreign server that cannot be had here: a small
 * HTTP server on localhost serving the call welroren.secsignersigg.DocusignApi makes:
 *   POST /signhash   {"hash": Base64, "algorithm"} with HTTP Basic login of a user it is given;
 *                    answered {"signature": Base64 detached CMS signature of the hash} made with the
 *                    user's signing key, or 401 for a wrong login.
 * Signing is real (see stubs.remotesig.HashSigner).
 * Run alone: DocusignStandIn <port> [<user> <password> ...] (prints its base URL).
 */
package stubs.docusign;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.remotesig.HashSigner;
import stubs.remotesig.StandInExchange;

public class DocusignStandIn
{
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, HashSigner> keys = new ConcurrentHashMap<>();
	private HttpServer server;

	/**
	 * Adds a user with his password and a new signing key.
	 */
	public void addUser(String user, String password) throws Exception
	{
		passwords.put(user, password);
		keys.put(user, new HashSigner("CN=" + user + ", O=DocuSign stand-in"));
	}

	/**
	 * The DER certificate of the user's signing key.
	 */
	public byte[] certificate(String user) throws IOException
	{
		return keys.get(user).certificate();
	}

	public static void main(String[] args) throws Exception
	{
		DocusignStandIn standIn = new DocusignStandIn();
		for (int i = 1; i + 1 < args.length; i += 2)
		{
			standIn.addUser(args[i], args[i + 1]);
		}
		System.out.println("DocuSign signature appliance stand-in: " + standIn.start(Integer.parseInt(args[0])));
	}

	/**
	 * Starts listening on a free port of localhost; returns the base URL to give the client.
	 */
	public String start() throws IOException
	{
		return start(0);
	}

	/** The same on the port (0: a free one). */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/signhash", this::signHash);
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void signHash(HttpExchange exchange) throws IOException
	{
		try
		{
			String user = login(exchange.getRequestHeaders().getFirst("Authorization"));
			if (user == null)
			{
				StandInExchange.error(exchange, 401, "Wrong user name or password.");
				return;
			}
			JsonObject request = StandInExchange.json(StandInExchange.body(exchange));
			JsonObject answer = new JsonObject();
			answer.addProperty("signature",
					Base64.getEncoder().encodeToString(keys.get(user).sign(Base64.getDecoder().decode(request.get("hash").getAsString()))));
			StandInExchange.reply(exchange, 200, answer);
		}
		catch (Exception e)
		{
			StandInExchange.error(exchange, 400, e.getMessage());
		}
	}

	/** The user of a right HTTP Basic login, else null. */
	private String login(String authorization)
	{
		if (authorization == null || !authorization.startsWith("Basic "))
		{
			return null;
		}
		String[] login = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return login.length == 2 && login[1].equals(passwords.get(login[0])) ? login[0] : null;
	}
}
