/*
 * Stand-in for Swisscom's All-in Signing Service (AIS) with its Multiple Authentication Broker
 * (MAB), a foreign server that cannot be had here: a small HTTP server on localhost serving the
 * calls welroren.secsignersigg.SwisscomRemoteSigApi makes (JSON):
 *   POST /AIS/sign      a signature request; it must be signed by the client certificate the
 *                       stand-in is given (X-Client-Certificate, X-Client-Signature over the body).
 *                       A seal without a consent is signed at once; any other request is pending:
 *                       with a MAB client its answer names the consent page, else the consent is
 *                       asked on the signer's phone
 *   POST /AIS/pending   the state of a pending request (PENDING, SIGNED with the signatures,
 *                       CANCELED); with an access token of the MAB the consent is bound to it
 *   GET  /MAB/.well-known/openid-configuration   the MAB's endpoints
 *   GET  /MAB/authorize the consent page: as the signer's login would, it redirects to the
 *                       redirect URI with Code and RefId (the request's id)
 *   POST /MAB/token     the code redeemed for an access token
 * The signer's phone is its own call: confirm(responseId) or decline(responseId). Signing is real
 * (see stubs.remotesig.HashSigner): on-demand signatures with the signer's key, seals with the
 * static key of the claimed identity.
 * Run alone: SwisscomStandIn <port> <client certificate file, DER> <MAB client id> <MAB client secret>
 * (prints its base URL).
 */
package stubs.swisscom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.remotesig.HashSigner;
import stubs.remotesig.StandInExchange;

public class SwisscomStandIn
{
	private static final class Request
	{
		final List<byte[]> hashes = new ArrayList<>();
		final boolean seal;
		String state = "PENDING";
		String mabClientId;
		String redirectUri;

		Request(boolean seal)
		{
			this.seal = seal;
		}
	}

	private final X509Certificate client;
	private final String mabClientId;
	private final String mabClientSecret;
	private final HashSigner signer;
	private final HashSigner seal;
	private final Map<String, Request> requests = new ConcurrentHashMap<>();
	/** Codes and access tokens of the MAB, each for the request it consents to. */
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private HttpServer server;
	private String base;

	/**
	 * @param clientCertificate the DER certificate the portal's requests must be signed with
	 * @param mabClientId, mabClientSecret the MAB client it knows
	 */
	public SwisscomStandIn(byte[] clientCertificate, String mabClientId, String mabClientSecret) throws Exception
	{
		this.client = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(clientCertificate));
		this.mabClientId = mabClientId;
		this.mabClientSecret = mabClientSecret;
		this.signer = new HashSigner("CN=Swisscom stand-in on-demand signer");
		this.seal = new HashSigner("CN=Swisscom stand-in static seal");
	}

	public static void main(String[] args) throws Exception
	{
		SwisscomStandIn standIn = new SwisscomStandIn(java.nio.file.Files.readAllBytes(java.nio.file.Path.of(args[1])), args[2], args[3]);
		System.out.println("Swisscom AIS stand-in: " + standIn.start(Integer.parseInt(args[0])));
	}

	/**
	 * Starts listening on a free port of localhost; returns the base URL (the sign URL is
	 * {@code <base>/AIS/sign}, the pending URL {@code <base>/AIS/pending}, the MAB's well-known URL
	 * {@code <base>/MAB/.well-known/openid-configuration}).
	 */
	public String start() throws IOException
	{
		return start(0);
	}

	/** The same on the port (0: a free one). */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		return base;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The signer consents on his phone. */
	public void confirm(String responseId)
	{
		requests.get(responseId).state = "CONSENTED";
	}

	/** The signer declines on his phone. */
	public void decline(String responseId)
	{
		requests.get(responseId).state = "CANCELED";
	}

	/** The DER certificate of the on-demand signatures. */
	public byte[] signerCertificate() throws IOException
	{
		return signer.certificate();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		try
		{
			switch (path)
			{
				case "/AIS/sign":
					sign(exchange);
					break;
				case "/AIS/pending":
					pending(exchange);
					break;
				case "/MAB/.well-known/openid-configuration":
					// Only the issuer and two endpoints are given. OpenID Connect Discovery also
					// requires jwks_uri, response_types_supported, subject_types_supported and
					// id_token_signing_alg_values_supported.
					JsonObject discovery = new JsonObject();
					discovery.addProperty("issuer", base + "/MAB");
					discovery.addProperty("authorization_endpoint", base + "/MAB/authorize");
					discovery.addProperty("token_endpoint", base + "/MAB/token");
					StandInExchange.reply(exchange, 200, discovery);
					break;
				case "/MAB/authorize":
					authorize(exchange, StandInExchange.params(exchange.getRequestURI().getRawQuery()));
					break;
				case "/MAB/token":
					token(exchange, StandInExchange.params(new String(StandInExchange.body(exchange), StandardCharsets.UTF_8)));
					break;
				default:
					StandInExchange.error(exchange, 404, "No such resource " + path);
					break;
			}
		}
		catch (Exception e)
		{
			StandInExchange.error(exchange, 400, String.valueOf(e.getMessage()));
		}
	}

	/** The request body if it is signed by the client certificate, else null (answered 401). */
	private JsonObject signedRequest(HttpExchange exchange) throws Exception
	{
		byte[] body = StandInExchange.body(exchange);
		String certificate = exchange.getRequestHeaders().getFirst("X-Client-Certificate");
		String signature = exchange.getRequestHeaders().getFirst("X-Client-Signature");
		if (certificate == null || signature == null
				|| !java.util.Arrays.equals(Base64.getDecoder().decode(certificate), client.getEncoded()))
		{
			StandInExchange.error(exchange, 401, "The request is not signed by the client certificate.");
			return null;
		}
		Signature check = Signature.getInstance("EC".equals(client.getPublicKey().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA");
		check.initVerify(client.getPublicKey());
		check.update(body);
		if (!check.verify(Base64.getDecoder().decode(signature)))
		{
			StandInExchange.error(exchange, 401, "The request's signature does not verify.");
			return null;
		}
		return StandInExchange.json(body);
	}

	private void sign(HttpExchange exchange) throws Exception
	{
		JsonObject request = signedRequest(exchange);
		if (request == null)
		{
			return;
		}
		boolean isSeal = request.has("seal") && request.get("seal").getAsBoolean();
		Request pending = new Request(isSeal);
		for (JsonElement document : request.getAsJsonArray("documents"))
		{
			pending.hashes.add(Base64.getDecoder().decode(document.getAsJsonObject().get("hash").getAsString()));
		}
		boolean consent = !isSeal || (request.has("msisdn") && !request.get("msisdn").isJsonNull());
		boolean async = request.has("async") && request.get("async").getAsBoolean();
		String responseId = UUID.randomUUID().toString();
		JsonObject answer = new JsonObject();
		if (!consent && !async)
		{
			pending.state = "CONSENTED";
			answer.addProperty("responseId", responseId);
			requests.put(responseId, pending);
			answer(pending, answer);
		}
		else
		{
			requests.put(responseId, pending);
			answer.addProperty("responseId", responseId);
			answer.addProperty("state", "PENDING");
			if (!consent)
			{
				pending.state = "CONSENTED";
			}
			else if (request.has("mabClientId") && mabClientId.equals(request.get("mabClientId").getAsString()))
			{
				pending.mabClientId = mabClientId;
				pending.redirectUri = request.get("redirectUri").getAsString();
				answer.addProperty("redirectUrl", base + "/MAB/authorize?client_id=" + URLEncoder.encode(mabClientId, StandardCharsets.UTF_8)
						+ "&redirect_uri=" + URLEncoder.encode(pending.redirectUri, StandardCharsets.UTF_8) + "&state=" + responseId);
			}
		}
		StandInExchange.reply(exchange, 200, answer);
	}

	private void pending(HttpExchange exchange) throws Exception
	{
		JsonObject request = signedRequest(exchange);
		if (request == null)
		{
			return;
		}
		String responseId = request.get("responseId").getAsString();
		Request pending = requests.get(responseId);
		if (pending == null)
		{
			JsonObject unknown = new JsonObject();
			unknown.addProperty("state", "ERROR");
			unknown.addProperty("resultCode", "urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError");
			unknown.addProperty("error", "Unknown request " + responseId);
			StandInExchange.reply(exchange, 400, unknown);
			return;
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("responseId", responseId);
		if (request.has("accessToken") && !request.get("accessToken").isJsonNull())
		{
			if (!responseId.equals(tokens.remove(request.get("accessToken").getAsString())))
			{
				StandInExchange.error(exchange, 403, "The access token is not one of a consent to this request.");
				return;
			}
			pending.state = "CONSENTED";
			answer.addProperty("state", "PENDING");
			answer.addProperty("loginHint", "password");
			StandInExchange.reply(exchange, 200, answer);
			return;
		}
		answer(pending, answer);
		StandInExchange.reply(exchange, 200, answer);
	}

	/** The request's state; a consented one is signed. */
	private void answer(Request pending, JsonObject answer) throws Exception
	{
		if ("CONSENTED".equals(pending.state))
		{
			JsonArray signatures = new JsonArray();
			for (byte[] hash : pending.hashes)
			{
				signatures.add(Base64.getEncoder().encodeToString((pending.seal ? seal : signer).sign(hash)));
			}
			answer.add("signatures", signatures);
			pending.state = "SIGNED";
			answer.addProperty("state", "SIGNED");
		}
		else
		{
			answer.addProperty("state", "SIGNED".equals(pending.state) ? "ERROR" : pending.state);
		}
	}

	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException
	{
		Request pending = params.get("state") == null ? null : requests.get(params.get("state"));
		// response_type and scope are not checked, though an OpenID Connect authorization request
		// must carry them. Errors are answered with 400 instead of being redirected.
		if (pending == null || !mabClientId.equals(params.get("client_id")) || !pending.redirectUri.equals(params.get("redirect_uri")))
		{
			StandInExchange.error(exchange, 400, "invalid_request");
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, params.get("state"));
		StandInExchange.redirect(exchange, pending.redirectUri, "Code=" + code + "&RefId=" + params.get("state"));
	}

	private void token(HttpExchange exchange, Map<String, String> form) throws IOException
	{
		if (!StandInExchange.client(exchange, form, mabClientId, mabClientSecret))
		{
			return;
		}
		String responseId = form.get("code") == null ? null : codes.remove(form.get("code"));
		if (responseId == null)
		{
			StandInExchange.error(exchange, 400, "invalid_grant");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, responseId);
		StandInExchange.reply(exchange, 200, StandInExchange.accessToken(token, 300));
	}
}
