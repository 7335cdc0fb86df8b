/*
 * Stand-in for a remote signature provider with the Cloud Signature Consortium API, a foreign
 * server that cannot be had here: a small HTTP server on localhost serving the calls
 * welroren.secsignersigg.CloudSigConsortiumApi makes (JSON):
 *   GET  /oauth2/authorize   the signer's authorization of the hashes (hash, numSignatures) for the
 *                            client; as the signer's consent would, it redirects to redirect_uri
 *                            with a code and the state
 *   POST /oauth2/token       authorization_code (code, redirect_uri, client) or client_credentials
 *                            grants: access_token, token_type, expires_in (and credentialID)
 *   POST /csc/v1/credentials/list      the credentials the token may use (the signer's, or the
 *                                      org's seal for a client credentials token)
 *   POST /csc/v1/signatures/signHash   detached CMS signatures of the hashes with the credential;
 *                                      a signer's token signs only the hashes he authorized
 * It knows one client (id and secret). Signing is real (see stubs.remotesig.HashSigner).
 * Run alone: CscStandIn <port> <client id> <client secret> (prints its base URL).
 */
package stubs.csc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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

public class CscStandIn
{
	private static final String SIGNER = "signer-credential";
	private static final String SEAL = "seal-credential";

	/** What a code or token allows: the credential and the hashes (null: any, for the seal). */
	private static final class Grant
	{
		final String credential;
		final List<String> hashes;
		final String redirectUri;

		Grant(String credential, List<String> hashes, String redirectUri)
		{
			this.credential = credential;
			this.hashes = hashes;
			this.redirectUri = redirectUri;
		}
	}

	private final String clientId;
	private final String clientSecret;
	private final HashSigner signer;
	private final HashSigner seal;
	private final Map<String, Grant> codes = new ConcurrentHashMap<>();
	private final Map<String, Grant> tokens = new ConcurrentHashMap<>();
	private HttpServer server;

	public CscStandIn(String clientId, String clientSecret) throws Exception
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.signer = new HashSigner("CN=CSC stand-in signer");
		this.seal = new HashSigner("CN=CSC stand-in seal");
	}

	/**
	 * The DER certificate of the signer's credential.
	 */
	public byte[] signerCertificate() throws IOException
	{
		return signer.certificate();
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("CSC provider stand-in: " + new CscStandIn(args[1], args[2]).start(Integer.parseInt(args[0])));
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
		server.createContext("/", this::handle);
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		try
		{
			switch (path)
			{
				case "/oauth2/authorize":
					authorize(exchange, StandInExchange.params(exchange.getRequestURI().getRawQuery()));
					break;
				case "/oauth2/token":
					token(exchange, StandInExchange.params(new String(StandInExchange.body(exchange), StandardCharsets.UTF_8)));
					break;
				case "/csc/v1/credentials/list":
					credentials(exchange);
					break;
				case "/csc/v1/signatures/signHash":
					signHash(exchange);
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

	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException
	{
		if (!clientId.equals(params.get("client_id")) || !"credential".equals(params.get("scope")) || params.get("redirect_uri") == null)
		{
			StandInExchange.error(exchange, 400, "invalid_request");
			return;
		}
		List<String> hashes = new ArrayList<>();
		for (String hash : params.getOrDefault("hash", "").split(","))
		{
			hashes.add(Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(hash)));
		}
		if (hashes.size() != Integer.parseInt(params.getOrDefault("numSignatures", "0")))
		{
			StandInExchange.error(exchange, 400, "invalid_request: numSignatures");
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, new Grant(SIGNER, hashes, params.get("redirect_uri")));
		String redirect = params.get("redirect_uri");
		StandInExchange.redirect(exchange, redirect, "code=" + code + "&state="
				+ java.net.URLEncoder.encode(params.getOrDefault("state", ""), StandardCharsets.UTF_8));
	}

	private void token(HttpExchange exchange, Map<String, String> form) throws IOException
	{
		if (!StandInExchange.client(exchange, form, clientId, clientSecret))
		{
			return;
		}
		Grant grant;
		if ("client_credentials".equals(form.get("grant_type")))
		{
			grant = new Grant(SEAL, null, null);
		}
		else
		{
			grant = form.get("code") == null ? null : codes.remove(form.get("code"));
			if (grant == null || !grant.redirectUri.equals(form.get("redirect_uri")))
			{
				StandInExchange.error(exchange, 400, "invalid_grant");
				return;
			}
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, grant);
		// expires_in announces an hour, but tokens and codes here never expire and only end when
		// used, whereas an OAuth 2.0 server refuses a token once its expires_in has passed.
		JsonObject answer = StandInExchange.accessToken(token, 3600);
		if (grant.hashes != null)
		{
			answer.addProperty("credentialID", grant.credential);
		}
		StandInExchange.reply(exchange, 200, answer);
	}

	private Grant grant(HttpExchange exchange)
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		return authorization == null || !authorization.startsWith("Bearer ") ? null : tokens.get(authorization.substring(7));
	}

	private void credentials(HttpExchange exchange) throws IOException
	{
		Grant grant = grant(exchange);
		StandInExchange.body(exchange);
		if (grant == null)
		{
			StandInExchange.error(exchange, 401, "invalid_token");
			return;
		}
		JsonObject answer = new JsonObject();
		JsonArray ids = new JsonArray();
		ids.add(grant.credential);
		answer.add("credentialIDs", ids);
		StandInExchange.reply(exchange, 200, answer);
	}

	private void signHash(HttpExchange exchange) throws Exception
	{
		Grant grant = grant(exchange);
		JsonObject request = StandInExchange.json(StandInExchange.body(exchange));
		if (grant == null || !grant.credential.equals(request.get("credentialID").getAsString()))
		{
			StandInExchange.error(exchange, 401, "invalid_token");
			return;
		}
		HashSigner key = SEAL.equals(grant.credential) ? seal : signer;
		JsonArray signatures = new JsonArray();
		for (JsonElement hash : request.getAsJsonArray("hash"))
		{
			if (grant.hashes != null && !grant.hashes.contains(hash.getAsString()))
			{
				StandInExchange.error(exchange, 403, "The hash " + hash.getAsString() + " was not authorized; authorized: "
						+ Arrays.toString(grant.hashes.toArray()));
				return;
			}
			signatures.add(Base64.getEncoder().encodeToString(key.sign(Base64.getDecoder().decode(hash.getAsString()))));
		}
		tokens.values().remove(grant);
		JsonObject answer = new JsonObject();
		answer.add("signatures", signatures);
		StandInExchange.reply(exchange, 200, answer);
	}
}
