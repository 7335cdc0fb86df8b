/*
 * Stand-in for an eID server (the server an eID client on the user's device talks to when the
 * online function of a German ID card is used; not rebuilt here): a small HTTP server on localhost
 * serving its TCToken endpoint,
 *   GET /tcToken?eidSessionId=<id>            (the TCToken flow of welroren.secsignersigg.EidUrlBuilder)
 *   GET /tcToken?requestId=<id>&redirect=<r>  (the alternate flow of EidTcTokenBuilder)
 * which answers the TCToken (XML) of a new eID server session for it: the server address the
 * client connects to, the session identifier and the refresh address the browser is sent to once
 * the card is read (the portal's address given to the stand-in, with the session, or the redirect
 * value of the alternate flow). It keeps the sessions it issued tokens for; reading the card is the
 * stand-in's own call readCard(sessionIdentifier), which ends the session and gives the address the
 * browser is sent to, with ResultMajor=ok.
 * Run alone: EidServerStandIn <port> <refresh URL> (prints its base URL).
 */
package stubs.eid;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EidServerStandIn
{
	private final String refreshUrl;
	/** The refresh addresses of the open sessions by their identifiers. */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private HttpServer server;

	/**
	 * @param refreshUrl where the portal takes users back after the card was read (its eID page)
	 */
	public EidServerStandIn(String refreshUrl)
	{
		this.refreshUrl = refreshUrl;
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println("eID server stand-in: " + new EidServerStandIn(args[1]).start(Integer.parseInt(args[0])));
	}

	/** Starts listening on a free port of localhost; returns its base URL (of the org's eID settings). */
	public String start() throws IOException
	{
		return start(0);
	}

	/** The same on the port (0: a free one). */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/tcToken", this::serveToken);
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * The card of the session was read: the session ends; returns the address the browser is sent to.
	 *
	 * @throws IllegalStateException if no such session is open
	 */
	public String readCard(String sessionIdentifier)
	{
		String refresh = sessions.remove(sessionIdentifier);
		if (refresh == null)
		{
			throw new IllegalStateException("No open eID session " + sessionIdentifier);
		}
		return refresh + (refresh.contains("?") ? "&" : "?") + "ResultMajor=ok";
	}

	private void serveToken(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String refresh;
		if (query.containsKey("eidSessionId"))
		{
			refresh = refreshUrl + "?eidSessionId=" + URLEncoder.encode(query.get("eidSessionId"), StandardCharsets.UTF_8);
		}
		else if (query.containsKey("requestId") && query.containsKey("redirect"))
		{
			refresh = refreshUrl + "?eidSessionId=" + URLEncoder.encode(query.get("redirect"), StandardCharsets.UTF_8);
		}
		else
		{
			reply(exchange, 400, "text/plain", "eidSessionId, or requestId and redirect, missing");
			return;
		}
		String id = UUID.randomUUID().toString();
		sessions.put(id, refresh);
		String base = "http://localhost:" + server.getAddress().getPort();
		// A real TCToken naming the PSK protocol of RFC 4279 also carries PathSecurity-Parameters
		// with the pre-shared key, and its addresses use HTTPS. This one has neither, and nothing
		// here serves /eid.
		reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TCTokenType>\n"
				+ "  <ServerAddress>" + base + "/eid</ServerAddress>\n"
				+ "  <SessionIdentifier>" + id + "</SessionIdentifier>\n"
				+ "  <RefreshAddress>" + refresh.replace("&", "&amp;") + "</RefreshAddress>\n"
				+ "  <Binding>urn:liberty:paos:2006-08</Binding>\n"
				+ "  <PathSecurity-Protocol>urn:ietf:rfc:4279</PathSecurity-Protocol>\n"
				+ "</TCTokenType>\n");
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
