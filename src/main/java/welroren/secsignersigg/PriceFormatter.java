package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import welroren.mobile.bo.StripeConfig;

/**
 * <p>Prices and the server's client of the Stripe API (Stripe Checkout): it starts checkout
 * sessions and reads them back, with the secret key of the org's Stripe settings (the live or the
 * test key, as the settings choose), at the address the setting
 * {@link DefaultConfigValues#STRIPE_API_URL} names.
 */
public final class PriceFormatter
{
	/**
	 * Used when the STRIPE_API_URL setting is not set.
	 */
	private static final String DEFAULT_API_URL = "https://api.stripe.com";

	/**
	 * One client is shared by all calls and threads. Its timeout bounds only connecting; the
	 * per-request timeout bounds the answer.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();

	private PriceFormatter()
	{
	}

	/**
	 * A price in the smallest unit of its currency (cents) as text, e.g. 1990 eur as "19,90 €"
	 * and 1990 usd as "$19.90"; other currencies as "19.90 CHF".
	 */
	public static String format(int price, String currency)
	{
		// Scale 2 moves the decimal point two places left: 1990 becomes 19.90, 5 becomes 0.05 and
		// -250 becomes -2.50.
		BigDecimal amount = BigDecimal.valueOf(price, 2);
		// A null currency is treated as the empty code and falls to the default branch.
		String c = currency == null ? "" : currency.toLowerCase(Locale.ROOT);
		switch (c)
		{
			case "eur":
				// Comma decimal separator with no thousands grouping: 123456 gives "1234,56 €".
				return amount.toPlainString().replace('.', ',') + " €";
			case "usd":
				return "$" + amount.toPlainString();
			default:
				return amount.toPlainString() + " " + c.toUpperCase(Locale.ROOT);
		}
	}

	/**
	 * Starts a Stripe Checkout Session for one item (quantity 1) paid once.
	 *
	 * @param price in the smallest unit of the currency
	 * @param successPath where Stripe sends the buyer after paying; a path is taken below the
	 *        portal's base URL; "{CHECKOUT_SESSION_ID}" is filled in by Stripe
	 * @param failurePath where Stripe sends the buyer who cancels
	 * @return the session (members "id", "url", "status", "payment_status", ...)
	 * @throws PortalException if the org has no usable Stripe settings or Stripe refuses
	 */
	public static CheckoutSession createCheckout(String currency, Long price, String name, String description, String successPath,
		String failurePath, Long orgId) throws PortalException
	{
		// The linked map keeps the parameters in insertion order in the body.
		Map<String, String> form = new LinkedHashMap<>();
		form.put("mode", "payment");
		form.put("success_url", absolute(successPath));
		form.put("cancel_url", absolute(failurePath));
		// The org id comes back on the session, which ties a payment to its org.
		form.put("client_reference_id", String.valueOf(orgId));
		form.put("line_items[0][quantity]", "1");
		form.put("line_items[0][price_data][currency]", currency);
		form.put("line_items[0][price_data][unit_amount]", String.valueOf(price));
		form.put("line_items[0][price_data][product_data][name]", name);
		// An empty description is left out rather than sent as an empty value.
		if (description != null && !description.isEmpty())
		{
			form.put("line_items[0][price_data][product_data][description]", description);
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet())
		{
			// Keys are encoded too, so the brackets of the nested names go out as %5B and %5D.
			body.append(body.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		HttpRequest request = request("/v1/checkout/sessions", orgId).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		return send(request);
	}

	/**
	 * Reads a checkout session from Stripe; expanded, its payment intent with the payment method
	 * comes as an object (for the payment's status and type).
	 *
	 * @throws PortalException if the org has no usable Stripe settings or Stripe refuses
	 */
	public static CheckoutSession retrieveCheckoutSession(String checkoutSessionId, boolean expand, Long orgId) throws PortalException
	{
		// The id is encoded so it stays one path segment. Both expand[] values are sent, and the
		// second expands inside the first.
		String path = "/v1/checkout/sessions/" + encode(checkoutSessionId)
			+ (expand ? "?" + encode("expand[]") + "=payment_intent&" + encode("expand[]") + "=payment_intent.payment_method" : "");
		return send(request(path, orgId).GET().build());
	}

	private static HttpRequest.Builder request(String path, Long orgId) throws PortalException
	{
		String base = RequestContext.current().getConfiguration().getProperty(DefaultConfigValues.STRIPE_API_URL, DEFAULT_API_URL);
		// Trailing slashes are cut so the path's leading slash is not doubled; for example, a base
		// ending in "//" loses both. The secret key is resolved here, so missing settings fail
		// before any network call.
		return HttpRequest.newBuilder(URI.create(base.replaceAll("/+$", "") + path)).timeout(Duration.ofSeconds(60))
			.header("Authorization", "Bearer " + secretKey(orgId));
	}

	/**
	 * The secret key of the environment (live or test) the org's settings choose.
	 */
	private static String secretKey(Long orgId) throws PortalException
	{
		StripeConfig config;
		try
		{
			config = ServiceLocator.getInstance().getStripeService().getConfig(orgId);
		}
		catch (ConfigException | SQLException e)
		{
			throw new PortalException("Cannot read the Stripe settings of org " + orgId, 500, e);
		}
		// A null live flag means no environment is chosen, which counts as not configured.
		if (config == null || config.getLiveEnv() == null)
		{
			throw new PortalException("Stripe is not configured for org " + orgId, 400);
		}
		// The live flag is known to be non-null here, so unboxing it cannot fail.
		String key = config.getLiveEnv() ? config.getApiKeyLive() : config.getApiKeyTest();
		if (key == null || key.isEmpty())
		{
			throw new PortalException("No Stripe " + (config.getLiveEnv() ? "live" : "test") + " key is set for org " + orgId, 400);
		}
		return key;
	}

	private static CheckoutSession send(HttpRequest request) throws PortalException
	{
		HttpResponse<String> response;
		try
		{
			response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new PortalException("Cannot reach Stripe at " + request.uri() + ": " + e.getMessage(), 503, e);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag that catching the exception cleared, so callers still
			// see it.
			Thread.currentThread().interrupt();
			throw new PortalException("Interrupted while calling Stripe", 503, e);
		}
		CheckoutSession session;
		try
		{
			// The body is parsed before the status is checked so a failing call's error can be
			// read from it. A non-JSON body fails with 502 whatever the status.
			session = CheckoutSession.parseObject(response.body());
		}
		catch (TypeMismatchException e)
		{
			throw new PortalException("Stripe answered " + response.statusCode() + " with no JSON object", 502, e);
		}
		// Any status outside 200 to 299 counts as a refusal.
		if (response.statusCode() / 100 != 2)
		{
			JsonNode error = session.getNode("error");
			// Stripe reports failures as an error object with a message; without one, the raw body
			// is shown.
			String message = error instanceof CheckoutSession ? ((CheckoutSession) error).getString("message") : response.body();
			throw new PortalException("Stripe refused " + request.method() + " " + request.uri().getPath() + ": " + message, 502);
		}
		return session;
	}

	private static String absolute(String path)
	{
		// Null and absolute http(s) addresses, in any letter case, pass unchanged; only relative
		// paths get the portal base.
		if (path == null || path.matches("(?i)https?://.*"))
		{
			return path;
		}
		String base = RequestContext.current().getConfiguration().getProperty(DefaultConfigValues.PORTAL_BASE_URL, "http://localhost");
		// Exactly one slash joins the two parts: base "b/" with "ok" or with "/ok" gives "b/ok".
		return base.replaceAll("/+$", "") + (path.startsWith("/") ? "" : "/") + path;
	}

	private static String encode(String s)
	{
		// UTF-8 form encoding, in which a space becomes "+" rather than "%20".
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
