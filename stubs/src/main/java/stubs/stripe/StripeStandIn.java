/*
 * Stand-in for the Stripe API (Stripe Checkout), a billing service that is not rebuilt here: a
 * small HTTP server on localhost that serves only the calls welroren.secsignersigg.PriceFormatter
 * makes:
 *   POST /v1/checkout/sessions            (form: mode, success_url, cancel_url, line_items[0][...])
 *   GET  /v1/checkout/sessions/{id}[?expand[]=payment_intent&expand[]=payment_intent.payment_method]
 * Each call needs "Authorization: Bearer <a key it was given>" (else 401, as Stripe answers).
 * It takes no payment: a session it creates stays open and unpaid (status "open", payment_status
 * "unpaid") unless markPaid(id) is called, which stands for the buyer paying on Stripe's page.
 * Run alone: StripeStandIn <port> <secret key> ... (prints its API base URL).
 */
package stubs.stripe;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StripeStandIn
{
	private final Set<String> keys;
	private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
	private HttpServer server;

	/**
	 * @param keys the secret keys it accepts
	 */
	public StripeStandIn(String... keys)
	{
		this.keys = Set.of(keys);
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println("Stripe stand-in: " + new StripeStandIn(java.util.Arrays.copyOfRange(args, 1, args.length)).start(Integer.parseInt(args[0])));
	}

	/**
	 * Starts listening on a free port of localhost; returns the API base URL to give the client.
	 */
	public String start() throws IOException
	{
		return start(0);
	}

	/** The same on the port (0: a free one). */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/v1/checkout/sessions", this::handle);
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * The buyer has paid the session: it is complete and paid, with a succeeded card payment.
	 */
	public void markPaid(String id)
	{
		JsonObject session = sessions.get(id);
		session.addProperty("status", "complete");
		session.addProperty("payment_status", "paid");
		JsonObject method = new JsonObject();
		method.addProperty("id", "pm_" + id);
		method.addProperty("type", "card");
		JsonObject intent = new JsonObject();
		intent.addProperty("id", "pi_" + id);
		intent.addProperty("status", "succeeded");
		intent.add("payment_method", method);
		session.add("payment_intent", intent);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !keys.contains(auth.substring(7)))
		{
			reply(exchange, 401, error("Invalid API Key provided"));
			return;
		}
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod()) && path.equals("/v1/checkout/sessions"))
		{
			Map<String, String> form = new java.util.HashMap<>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			if (form.get("success_url") == null || form.get("line_items[0][price_data][unit_amount]") == null)
			{
				reply(exchange, 400, error("Missing required param: success_url or line_items"));
				return;
			}
			String id = "cs_test_" + UUID.randomUUID().toString().replace("-", "");
			JsonObject session = new JsonObject();
			session.addProperty("id", id);
			session.addProperty("object", "checkout.session");
			session.addProperty("mode", form.get("mode"));
			session.addProperty("status", "open");
			session.addProperty("payment_status", "unpaid");
			// Only the unit amount is taken. Quantity and any further line items are ignored,
			// which Stripe counts in amount_total.
			session.addProperty("amount_total", Long.parseLong(form.get("line_items[0][price_data][unit_amount]")));
			session.addProperty("currency", form.get("line_items[0][price_data][currency]"));
			session.addProperty("success_url", form.get("success_url").replace("{CHECKOUT_SESSION_ID}", id));
			session.addProperty("cancel_url", form.get("cancel_url"));
			// Nothing here serves this URL. Stripe's url leads to its hosted payment page.
			session.addProperty("url", "http://localhost:" + server.getAddress().getPort() + "/pay/" + id);
			session.add("payment_intent", null);
			sessions.put(id, session);
			reply(exchange, 200, session);
			return;
		}
		JsonObject session = "GET".equals(exchange.getRequestMethod()) ? sessions.get(path.substring(path.lastIndexOf('/') + 1)) : null;
		if (session == null)
		{
			reply(exchange, 404, error("No such checkout.session"));
			return;
		}
		// The expand[] query is ignored. payment_intent is always the whole object (or null),
		// where Stripe gives only its id unless it is expanded.
		reply(exchange, 200, session);
	}

	private static JsonObject error(String message)
	{
		JsonObject error = new JsonObject();
		error.addProperty("message", message);
		JsonObject body = new JsonObject();
		body.add("error", error);
		return body;
	}

	private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException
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
