/*
 * Stand-in for an OAuth 2 authorization server's token endpoint (e.g. Azure AD / a remote
 * signature provider), which cannot be had here: a small HTTP server on localhost serving only the
 * calls welroren.secsignerext.OAuthClient makes, all as POST /token with a form body:
 *   grant_type=client_credentials   (client_id, client_secret, scope)
 *   grant_type=refresh_token        (client_id, client_secret, refresh_token[, scope, redirect_uri])
 *   grant_type=authorization_code   (code, redirect_uri; client_id + client_secret or code_verifier
 *                                    in the body, or client_secret_basic in the Authorization header)
 *   grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer (assertion)
 * and, standing for the resource server the tokens are for, GET /resource answers 200 {"ok":true}
 * to a bearer token it issued and 401 to any other.
 * It knows only the clients, codes and refresh tokens it is given. A good request gets JSON with access_token,
 * token_type, expires_in (and refresh_token except for client credentials); a bad one gets 400/401
 * with {"error": ...}, as RFC 6749 section 5.2 says. Tokens are random; nothing is signed.
 * Run alone: OAuthTokenStandIn <port> <client id> <client secret> (prints its token endpoint URL).
 */
package stubs.oauth;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OAuthTokenStandIn
{
	private final Map<String, String> clients = new ConcurrentHashMap<>();
	/** code -> redirect URI it was issued for */
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> assertions = ConcurrentHashMap.newKeySet();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private HttpServer server;

	/** A client it knows, with its secret. */
	public OAuthTokenStandIn client(String id, String secret)
	{
		clients.put(id, secret);
		return this;
	}

	/** An authorization code it issued for the redirect URI (usable once). */
	public OAuthTokenStandIn code(String code, String redirectUri)
	{
		codes.put(code, redirectUri);
		return this;
	}

	/** A refresh token it issued earlier (usable once). */
	public OAuthTokenStandIn refreshToken(String token)
	{
		refreshTokens.add(token);
		return this;
	}

	/** A JWT assertion it accepts. */
	public OAuthTokenStandIn assertion(String jwt)
	{
		assertions.add(jwt);
		return this;
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println("OAuth token endpoint stand-in: " + new OAuthTokenStandIn().client(args[1], args[2]).start(Integer.parseInt(args[0])));
	}

	/**
	 * Starts listening on a free port of localhost; returns the token endpoint URL.
	 */
	public String start() throws IOException
	{
		return start(0);
	}

	/** The same on the port (0: a free one). */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/token", this::handle);
		server.createContext("/resource", this::resource);
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/token";
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		if (!"POST".equals(exchange.getRequestMethod()))
		{
			reply(exchange, 405, error("invalid_request"));
			return;
		}
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic "))
		{
			String[] idSecret = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			form.put("client_id", URLDecoder.decode(idSecret[0], StandardCharsets.UTF_8));
			form.put("client_secret", URLDecoder.decode(idSecret[1], StandardCharsets.UTF_8));
		}
		String grant = String.valueOf(form.get("grant_type"));
		boolean clientOk = form.get("client_secret") != null && form.get("client_secret").equals(clients.get(form.get("client_id")));
		JsonObject token = new JsonObject();
		String access = "at-" + UUID.randomUUID();
		accessTokens.add(access);
		token.addProperty("access_token", access);
		token.addProperty("token_type", "Bearer");
		token.addProperty("expires_in", 3600);
		switch (grant)
		{
			case "client_credentials":
				if (!clientOk)
				{
					reply(exchange, 401, error("invalid_client"));
					return;
				}
				token.addProperty("scope", form.get("scope"));
				reply(exchange, 200, token);
				return;
			case "refresh_token":
				if (!clientOk || !refreshTokens.remove(String.valueOf(form.get("refresh_token"))))
				{
					reply(exchange, clientOk ? 400 : 401, error(clientOk ? "invalid_grant" : "invalid_client"));
					return;
				}
				break;
			case "authorization_code":
				String redirect = codes.get(String.valueOf(form.get("code")));
				boolean publicClient = form.get("client_secret") == null && form.get("code_verifier") != null && clients.containsKey(form.get("client_id"));
				if (!clientOk && !publicClient)
				{
					reply(exchange, 401, error("invalid_client"));
					return;
				}
				if (redirect == null || !redirect.equals(form.get("redirect_uri")))
				{
					reply(exchange, 400, error("invalid_grant"));
					return;
				}
				codes.remove(form.get("code"));
				break;
			case "urn:ietf:params:oauth:grant-type:jwt-bearer":
				if (!assertions.contains(String.valueOf(form.get("assertion"))))
				{
					reply(exchange, 400, error("invalid_grant"));
					return;
				}
				reply(exchange, 200, token);
				return;
			default:
				reply(exchange, 400, error("unsupported_grant_type"));
				return;
		}
		String refresh = "rt-" + UUID.randomUUID();
		refreshTokens.add(refresh);
		token.addProperty("refresh_token", refresh);
		reply(exchange, 200, token);
	}

	private void resource(HttpExchange exchange) throws IOException
	{
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7)))
		{
			reply(exchange, 401, error("invalid_token"));
			return;
		}
		JsonObject ok = new JsonObject();
		ok.addProperty("ok", true);
		reply(exchange, 200, ok);
	}

	private static JsonObject error(String code)
	{
		JsonObject error = new JsonObject();
		error.addProperty("error", code);
		return error;
	}

	private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException
	{
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
