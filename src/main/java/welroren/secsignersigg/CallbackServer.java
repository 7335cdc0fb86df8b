package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * <p>A local HTTP server that receives the browser's redirect at the end of an OAuth
 * authorization (RFC 6749, 4.1.2) at http://localhost:&lt;port&gt;/: it keeps the code (none if
 * the user declined), answers the browser with a page, stops, and wakes the threads waiting for
 * it ({@link #awaitAnswer()}).
 */
public class CallbackServer
{
	private final int port;
	private HttpServer server;
	private String authorizationCode;
	private boolean answered;

	public CallbackServer(int port)
	{
		this.port = port;
	}

	/**
	 * @throws IOException if the port cannot be bound
	 */
	public void start() throws IOException
	{
		// Bound to localhost only, so the redirect is reachable only from this machine. A backlog
		// of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		// The raw query is used so that each value is decoded exactly once below. A request
		// without a query gives no code.
		String query = exchange.getRequestURI().getRawQuery();
		String code = null;
		String error = null;
		for (String pair : null == query ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			// A pair without '=' gets an empty value, and a repeated key keeps its last value.
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			if (key.equals("code"))
			{
				code = value;
			}
			else if (key.equals("error"))
			{
				error = value;
			}
		}
		// '<' in the error is escaped because the error comes from the URL and is written into the
		// HTML.
		byte[] page = ("<html><body><p>" + (null != code ? "The login is complete." : "The login was not completed" + (null == error ? "." : ": " + error.replace("<", "&lt;")))
			+ " You may close this window.</p></body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		// The length is known up front, so the response is sent with a fixed Content-Length.
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(page);
		}
		// Waiters are woken only after the page was sent; a failed write throws before this point.
		synchronized (this)
		{
			// Every request overwrites the code, even a request that carries none.
			authorizationCode = code;
			answered = true;
			notifyAll();
		}
		// Stopped from a separate thread, not from inside the server's own handler.
		new Thread(() -> server.stop(0), "OAuth callback stop").start();
	}

	/**
	 * Waits until the browser's redirect came; returns at once if it came already.
	 */
	public synchronized void awaitAnswer() throws InterruptedException
	{
		// The loop re-checks the flag after spurious wakeups.
		while (!answered)
		{
			wait();
		}
	}

	/**
	 * @return the code the redirect brought, or null
	 */
	public synchronized String getAuthorizationCode()
	{
		return authorizationCode;
	}
}
