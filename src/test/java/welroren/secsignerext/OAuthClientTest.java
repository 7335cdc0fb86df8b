/*
 * Runs OAuthClient against a local token server, started before each test on a fresh endpoint and
 * stopped after it. The tests cover the code exchange with basic authentication, refresh, one-time
 * use of codes and a wrong secret. They also cover the code grant without a secret, and retrying a
 * resource request whose bearer token the server does not accept.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.text.ParseException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.oauth.OAuthTokenStandIn;
import welroren.secsignersigg.ConfigException;

class OAuthClientTest
{
	/**
	 * Registers client portal with a secret containing & and code c1 for a redirect URI with a
	 * query; JUnit builds a new instance, and so a new server, for every test.
	 */
	OAuthTokenStandIn server = new OAuthTokenStandIn().client("portal", "s3cr&t").code("c1", "https://portal/cb?x=1");
	String endpoint;

	@BeforeEach
	void start() throws IOException
	{
		endpoint = server.start();
	}

	@AfterEach
	void stop()
	{
		server.stop();
	}

	OAuthClient client(String secret)
	{
		// Only the client secret varies; endpoint and client id are fixed, and the remaining
		// arguments stay null or false.
		return new OAuthClient(endpoint, null, null, "portal", secret, null, null, false);
	}

	@Test
	void exchangesCodeForTokensAndRefreshes() throws Exception
	{
		OAuthClient client = client("s3cr&t");
		JsonResponse tokens = client.exchangeCodeWithBasicAuth("c1", "https://portal/cb?x=1");
		assertNotNull(tokens.getString("access_token"));
		assertEquals("3600", tokens.getString("expires_in"));
		// The test sets the refresh token field directly; refreshAccessTokenWithScope must replace
		// it with the new one the server issues.
		client.refreshToken = tokens.getString("refresh_token");
		assertNotNull(client.refreshAccessTokenWithScope("read"));
		assertNotEquals(tokens.getString("refresh_token"), client.refreshToken);
	}

	@Test
	void usedCodeAndWrongSecretAreRefused() throws Exception
	{
		client("s3cr&t").exchangeCodeWithBasicAuth("c1", "https://portal/cb?x=1");
		// A code works once: the second exchange of c1 fails with status 400 in a ConfigException,
		// while a wrong secret gives 401 in an IOException.
		ConfigException used = assertThrows(ConfigException.class, () -> client("s3cr&t").exchangeCodeWithBasicAuth("c1", "https://portal/cb?x=1"));
		assertTrue(used.getMessage().contains("400"));
		IOException wrong = assertThrows(IOException.class, () -> client("bad").requestClientCredentialsToken("read"));
		assertTrue(wrong.getMessage().contains("401"));
	}

	@Test
	void authorizationCodeGrantWithPkceNeedsNoSecret() throws Exception
	{
		server.code("c2", "https://portal/cb");
		// The client has no secret; the grant still succeeds with the verifier, returning a
		// refresh token and the redirect URI it was asked with.
		TokenBundle bundle = client(null).requestAuthorizationCodeToken("c2", "https://portal/cb", "verifier");
		assertEquals("https://portal/cb", bundle.getRedirectUri());
		assertNotNull(bundle.getRefreshToken());
		// Reusing c2 fails as a ParseException, and the unknown code c3 without a verifier fails
		// as an IOException.
		assertThrows(ParseException.class, () -> client(null).requestAuthorizationCodeToken("c2", "https://portal/cb", "verifier"));
		assertThrows(IOException.class, () -> client(null).requestAuthorizationCodeToken("c3", "https://portal/cb", null));
	}

	@Test
	void staleBearerTokenIsRenewedOnceThenRequestRetried() throws Exception
	{
		server.refreshToken("rt-1");
		// The server accepts refresh token rt-1, so after the stale bearer token is refused the
		// client refreshes, stores a new refresh token and repeats the GET.
		OAuthClient client = new OAuthClient(endpoint, null, null, "portal", "s3cr&t", "read", new TokenBundle("stale", "rt-1", "https://portal/cb", null), false);
		FileContent answer = client.sendWithBearerToken(endpoint.replace("/token", "/resource"), "GET", null, null, null, false);
		assertEquals("{\"ok\":true}", new String(answer.getContent()));
		assertNotEquals("rt-1", client.refreshToken);
		// The same request with neither a refresh token nor a redirect URI must still get the
		// resource's JSON.
		OAuthClient noRefresh = new OAuthClient(endpoint, null, null, "portal", "s3cr&t", "read", new TokenBundle("stale", null, null, null), false);
		answer = noRefresh.sendWithBearerToken(endpoint.replace("/token", "/resource"), "GET", null, null, null, false);
		assertEquals("{\"ok\":true}", new String(answer.getContent()), "without a refresh token, the request is retried with an app token");
	}
}
