/*
 * Talks to an OAuth token endpoint to get bearer tokens and sends resource requests that carry
 * them. Tokens come from client credentials, refresh token, authorization code (with a secret, a
 * PKCE verifier or Basic Auth) and JWT bearer grants. The instance holds the delegated access and
 * refresh tokens taken from a TokenBundle, plus a cached app token from the client credentials
 * grant. sendWithBearerToken ties these together: it picks the delegated or app token, and on 401
 * or 403 it refreshes, re-requests or switches token kind before retrying, then remembers which
 * kind worked. Every grant posts a form-encoded body and checks the JSON for access_token; most
 * also demand a numeric expires_in.
 */
package welroren.secsignerext;

import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.Base64Codec;
import welroren.secsignersigg.Log;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class OAuthClient {

	/**
	 * Token endpoint URL that all six grant methods post to; it also appears in every error
	 * message.
	 */
	protected String tokenEndpoint;

	/**
	 * Connect timeout handed to HttpRequest.send and TimeoutHttpRequest; the constructor leaves it
	 * at the int default of 0.
	 */
	protected int connectTimeout;

	/**
	 * Read timeout handed to the same requests; it stays at Integer.MAX_VALUE because the
	 * constructor does not set it.
	 */
	protected int readTimeout = Integer.MAX_VALUE;

	/**
	 * Passed only to HttpRequest.send calls; the TimeoutHttpRequest and AuthCodeHttpRequest paths
	 * do not receive it.
	 */
	boolean useUrlConn;

	/**
	 * HTTP settings for every request except the authorization code grant, which uses
	 * keyStoreConfig instead.
	 */
	protected HttpConfig httpConfig;

	/**
	 * Used only by requestAuthorizationCodeToken, which hands it to AuthCodeHttpRequest.
	 */
	private KeyStoreConfig keyStoreConfig;

	/**
	 * Sent in the body of the client credentials, refresh and authorization code grants, and as
	 * the Basic user by exchangeCodeWithBasicAuth.
	 */
	protected String clientId;

	/**
	 * May be null for the authorization code grant when a PKCE code verifier is given;
	 * requestClientCredentialsToken rejects a null value with an IOException.
	 */
	protected String clientSecret;

	/**
	 * Sent by refreshAccessToken and, when not null, by requestAuthorizationCodeToken; the client
	 * credentials grant takes its scope as a parameter instead.
	 */
	private String scope;

	/**
	 * Delegated token from the bundle; only refreshAccessToken replaces it, and
	 * sendWithBearerToken reads it while the delegated kind is in use.
	 */
	private String accessToken;

	/**
	 * Cached client credentials token, fetched lazily by sendWithBearerToken when first needed and
	 * again after a 401.
	 */
	private String appAccessToken;

	/**
	 * Token kind that sendWithBearerToken tries first; it is false when no bundle was given, and
	 * after each successful send it holds the kind that succeeded.
	 */
	private boolean preferDelegatedToken = true;

	/**
	 * Required by both refresh grants, which replace it only when the response carries a new one;
	 * requestAuthorizationCodeToken overwrites it even with null.
	 */
	protected String refreshToken;

	/**
	 * Redirect URI from the bundle, sent only by refreshAccessToken.
	 */
	private String redirectUri;

	/**
	 * Without a bundle the delegated fields stay null and preferDelegatedToken is cleared, so
	 * sendWithBearerToken starts with the app token instead of hitting a null delegated token.
	 */
	public OAuthClient(String tokenEndpoint, HttpConfig httpConfig, KeyStoreConfig keyStoreConfig, String clientId,
			String clientSecret, String scope, TokenBundle delegatedTokenBundle, boolean useUrlConn) {
		this.tokenEndpoint = tokenEndpoint;
		this.httpConfig = httpConfig;
		this.keyStoreConfig = keyStoreConfig;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		if (null != delegatedTokenBundle) {
			this.accessToken = delegatedTokenBundle.getAccessToken();
			this.refreshToken = delegatedTokenBundle.getRefreshToken();
			this.redirectUri = delegatedTokenBundle.getRedirectUri();
		}
		else {
			this.preferDelegatedToken = false;
		}
		this.scope = scope;
		this.useUrlConn = useUrlConn;
		// Tokens are masked so that they do not end up in the log
		Log.debug("OAuth client created for tokenEndpointUrl='" + tokenEndpoint + "' with clientId='" + clientId
				+ "', accessTokenDelegated='" + (this.accessToken == null ? null : "***")
				+ "', refreshToken='" + (this.refreshToken == null ? null : "***") + "', redirectUriDelegated='" + this.redirectUri
				+ "', preferDelegatedToken=" + this.preferDelegatedToken + ", scopeDelegated='" + this.scope
				+ "', useUrlConn=" + useUrlConn);
	}

	/**
	 * Requests an access token via the client credentials grant. Requires the client id and the client secret.
	 * @param scope the scope to request
	 * @return the retrieved access token
	 * @throws ParseException in case of unparseable response JSON
	 * @throws IOException in case of communication errors
	 * @throws UnsupportedEncodingException if the default encoding (UTF-8) is not supported
	 */
	@NotNull
	public String requestClientCredentialsToken(String scope)
		throws ParseException, IOException, UnsupportedEncodingException {
		// Credentials are checked before the scope, so a missing secret gives an IOException while
		// a null scope gives the NullPointerException below; neither sends a request.
		if (null == this.clientSecret || null == this.clientId)
			throw new IOException("Cannot request a new access token from " + this.tokenEndpoint
					+ " since client_id and client_secret have not been specified.");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		Objects.requireNonNull(scope, "Client credentials grant requires a scope.");
		// As in the refresh grants, the values here are URL-encoded.
		String content = "client_id=" + HtmlUtils.urlEncode(this.clientId) + "&client_secret=" + HtmlUtils.urlEncode(this.clientSecret)
				+ "&grant_type=client_credentials" + "&scope=" + HtmlUtils.urlEncode(scope);
		byte[] postDataBytes = content.getBytes(StandardCharsets.UTF_8);
		FileContent fileContent;
		try {
			fileContent = HttpRequest.send(this.tokenEndpoint, "POST",
					headers, postDataBytes, "application/x-www-form-urlencoded", false, this.useUrlConn,
					this.httpConfig, this.connectTimeout, this.readTimeout, null,
					false);
		}
		catch (Exception e) {
			throw new IOException("Could not send an OAuth client credentials grant to " + this.tokenEndpoint
					+ " due to : " + e.getMessage(), e);
		}
		// The type comes from FileContent here, while the other grants read the first Content-Type
		// response header. A null type counts as not JSON, and the lower-cased prefix test accepts
		// parameters, e.g. 'Application/JSON; charset=utf-8'.
		String type = fileContent.getContentType();
		boolean isJson = false;
		if (null != type) {
			isJson = type.toLowerCase().startsWith("application/json");
		}
		if (!isJson) {
			throw new ParseException("The OAuth client credentials grant response from " + this.tokenEndpoint
					+ " is no JSON but " + type, 0);
		}

		String jsonString = null;
		try {
			String charsetName = fileContent.getCharset();
			// Falls back to UTF-8 when the response names no charset.
			jsonString = new String(fileContent.getContent(), charsetName == null ? "UTF-8" : charsetName);
			JsonResponse jsonObject = JsonResponseParser.parse(jsonString);
			final String accessToken = jsonObject.getString("access_token");
			// ParseExceptions thrown inside this try pass straight to the caller, since only
			// ClientDataException is caught below.
			if (null == accessToken)
				throw new ParseException("access_token missing in the OAuth client credentials grant response from "
						+ this.tokenEndpoint + ": " + jsonString, 0);
			final String expiresIn = jsonObject.getString("expires_in");
			if (null == expiresIn)
				throw new ParseException("expires_in missing in the OAuth client credentials grant response from "
						+ this.tokenEndpoint, 0);
			// expires_in is only validated, not stored: '3600' passes, while '3600.5' or a value
			// beyond int range fails parseInt and becomes a ParseException.
			try {
				Integer.parseInt(expiresIn);
			} catch (Exception e) {
				throw new ParseException("expires_in is no number in the OAuth client credentials grant response from "
						+ this.tokenEndpoint + ": " + e.getMessage(), 0);
			}
			String returnedScopes = jsonObject.getString("scope");
			if (null != returnedScopes) {
				Log.info("The scope of the received access token is: '" + returnedScopes + "'.");
			}
			return accessToken;
		} catch (ClientDataException e) {
			// Parser failures are logged with the full body and rethrown as a ParseException at
			// offset 0.
			String message = "Unparseable OAuth client credentials grant response from " + this.tokenEndpoint
					+ ": " + jsonString;
			Log.error(e, message);
			throw new ParseException(message + ": " + e.getMessage(), 0);
		}
	}

	/**
	 * Requests a new delegated access token and refresh token using the stored refresh token.
	 * @throws ParseException in case of unparseable response JSON
	 * @throws IOException in case of communication errors
	 * @throws UnsupportedEncodingException if the default encoding (UTF-8) is not supported
	 */
	private final void refreshAccessToken()
		throws ParseException, IOException, UnsupportedEncodingException {
		// Checked first, so no request goes out without a refresh token; sendWithBearerToken
		// checks the same field before calling this.
		if (null == this.refreshToken)
			throw new IOException("Cannot request a new access token from " + this.tokenEndpoint
					+ " since no refresh token is available.");

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		// Unlike refreshAccessTokenWithScope, this body uses the stored scope and also carries the
		// stored redirect URI.
		String content = "client_id=" + HtmlUtils.urlEncode(this.clientId)
				+ "&scope=" + HtmlUtils.urlEncode(this.scope)
				+ "&refresh_token=" + HtmlUtils.urlEncode(this.refreshToken)
				+ "&redirect_uri=" + HtmlUtils.urlEncode(this.redirectUri)
				+ "&grant_type=refresh_token"
				+ "&client_secret=" + HtmlUtils.urlEncode(this.clientSecret);
		final byte[] postDataBytes = content.getBytes(StandardCharsets.UTF_8);
		HttpRequest httpRequest;
		FileContent fileContent;
		try {
			// connect must run before getResponse; the request object is kept so its Content-Type
			// headers can be read below.
			httpRequest = new TimeoutHttpRequest(this.tokenEndpoint, "POST",
					this.httpConfig, this.connectTimeout, this.readTimeout, null, false,
					30, headers, postDataBytes,
					"application/x-www-form-urlencoded", false);
			httpRequest.connect();
			fileContent = httpRequest.getResponse(false);
		}
		catch (Exception e) {
			throw new IOException("Could not send an OAuth refresh token grant to " + this.tokenEndpoint
					+ " due to : " + e.getMessage(), e);
		}
		// Only the first Content-Type value is checked; a null or empty header array counts as not
		// JSON and is reported as '<null>' or as the list.
		String[] types = httpRequest.getResponseHeaders("Content-Type");
		boolean isJson = false;
		if (null != types && types.length > 0) {
			isJson = types[0].toLowerCase().startsWith("application/json");
		}
		if (!isJson) {
			throw new ParseException("The OAuth client refresh token grant response from " + this.tokenEndpoint
					+ " is no JSON but " + (types == null ? "<null>" : Arrays.asList(types)), 0);
		}

		String jsonString = null;
		try {
			String charsetName = fileContent.getCharset();
			jsonString = new String(fileContent.getContent(), charsetName == null ? "UTF-8" : charsetName);
			JsonResponse jsonObject = JsonResponseParser.parse(jsonString);
			final String newAccessToken = jsonObject.getString("access_token");
			if (null == newAccessToken)
				throw new ParseException("access_token missing in the OAuth refresh token grant response from "
						+ this.tokenEndpoint + ": " + jsonString, 0);
			final String expiresIn = jsonObject.getString("expires_in");
			if (null == expiresIn)
				throw new ParseException("expires_in missing in the OAuth refresh token grant response from "
						+ this.tokenEndpoint, 0);
			try {
				Integer.parseInt(expiresIn);
			} catch (Exception e) {
				throw new ParseException("expires_in is no number in the OAuth refresh token grant response from "
						+ this.tokenEndpoint + ": " + e.getMessage(), 0);
			}
			// The old refresh token is kept when the response carries no refresh_token.
			final String newRefreshToken = jsonObject.getString("refresh_token");
			// Replaces the delegated token, so the retry in sendWithBearerToken picks up the new
			// value on its next pass.
			this.accessToken = newAccessToken;
			if (null != newRefreshToken)
				this.refreshToken = newRefreshToken;
			return;
		} catch (ClientDataException e) {
			String message = "Unparseable OAuth refresh token grant response from " + this.tokenEndpoint
					+ ": " + jsonString;
			Log.error(e, message);
			throw new ParseException(message + ": " + e.getMessage(), 0);
		}
	}

	/**
	 * Requests a new access token for the given scope using the stored refresh token.
	 *
	 * @return the new access token
	 * @throws ParseException in case of unparseable response JSON
	 * @throws IOException in case of communication errors
	 * @throws UnsupportedEncodingException if the default encoding (UTF-8) is not supported
	 */
	protected String refreshAccessTokenWithScope(String scope)
			throws ParseException, IOException, UnsupportedEncodingException {
		// Same request as refreshAccessToken, except that it uses the caller's scope and sends no
		// redirect_uri; the new access token is returned, not stored, and only a rotated refresh
		// token is kept.
		if (null == this.refreshToken)
			throw new IOException("Cannot request a new access token from " + this.tokenEndpoint
					+ " since no refresh token is available.");

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		String content = "client_id=" + HtmlUtils.urlEncode(this.clientId)
				+ "&scope=" + HtmlUtils.urlEncode(scope)
				+ "&refresh_token=" + HtmlUtils.urlEncode(this.refreshToken)
				+ "&grant_type=refresh_token"
				+ "&client_secret=" + HtmlUtils.urlEncode(this.clientSecret);
		final byte[] postDataBytes = content.getBytes(StandardCharsets.UTF_8);
		HttpRequest httpRequest;
		FileContent fileContent;
		try {
			httpRequest = new TimeoutHttpRequest(this.tokenEndpoint, "POST",
					this.httpConfig, this.connectTimeout, this.readTimeout, null, false,
					30, headers, postDataBytes,
					"application/x-www-form-urlencoded", false);
			httpRequest.connect();
			fileContent = httpRequest.getResponse(false);
		}
		catch (Exception e) {
			throw new IOException("Could not send an OAuth refresh token grant to " + this.tokenEndpoint
					+ " due to : " + e.getMessage(), e);
		}
		String[] types = httpRequest.getResponseHeaders("Content-Type");
		boolean isJson = false;
		if (null != types && types.length > 0) {
			isJson = types[0].toLowerCase().startsWith("application/json");
		}
		if (!isJson) {
			throw new ParseException("The OAuth client refresh token grant response from " + this.tokenEndpoint
					+ " is no JSON but " + (types == null ? "<null>" : Arrays.asList(types)), 0);
		}

		String jsonString = null;
		try {
			String charsetName = fileContent.getCharset();
			jsonString = new String(fileContent.getContent(), charsetName == null ? "UTF-8" : charsetName);
			JsonResponse jsonObject = JsonResponseParser.parse(jsonString);
			final String accessToken = jsonObject.getString("access_token");
			if (null == accessToken)
				throw new ParseException("access_token missing in the OAuth refresh token grant response from "
						+ this.tokenEndpoint + ": " + jsonString, 0);
			final String expiresIn = jsonObject.getString("expires_in");
			if (null == expiresIn)
				throw new ParseException("expires_in missing in the OAuth refresh token grant response from "
						+ this.tokenEndpoint, 0);
			try {
				Integer.parseInt(expiresIn);
			} catch (Exception e) {
				throw new ParseException("expires_in is no number in the OAuth refresh token grant response from "
						+ this.tokenEndpoint + ": " + e.getMessage(), 0);
			}
			// The old refresh token is kept when the response carries no refresh_token.
			final String newRefreshToken = jsonObject.getString("refresh_token");
			if (null != newRefreshToken)
				this.refreshToken = newRefreshToken;
			// Goes to the caller only; the accessToken field and sendWithBearerToken's delegated
			// token stay unchanged.
			return accessToken;
		} catch (ClientDataException e) {
			String message =
					"Unparseable OAuth refresh token grant response from " + this.tokenEndpoint + ": "
							+ jsonString;
			Log.error(e, message);
			throw new ParseException(message + ": " + e.getMessage(), 0);
		}
	}

	/**
	 * @param code the authorization code to request the tokens from the server
	 * @return a token bundle that contains among others the new access token
	 * @throws ParseException in case of unparseable response JSON
	 * @throws IOException in case of communication errors
	 * @throws UnsupportedEncodingException if the default encoding (UTF-8) is not supported
	 */
	@NotNull
	public TokenBundle requestAuthorizationCodeToken(String code, String redirectUri, String codeVerifier)
		throws ParseException, IOException, UnsupportedEncodingException {
		// Needs code, redirectUri, and at least one of client secret or PKCE code verifier; each
		// missing piece fails with an IOException before any network call.
		if (null == code)
			throw new IOException("Cannot request a new access token from " + this.tokenEndpoint
					+ " via authorization code since no code is given.");
		if (null == redirectUri)
			throw new IOException("Cannot request a new access token from " + this.tokenEndpoint
					+ " via authorization code since no redirectUri is given.");
		if (null == clientSecret && null == codeVerifier)
			throw new IOException("Cannot request a new access token from " + this.tokenEndpoint
					+ " via authorization code since neither client secret nor PKCE code verifier are given.");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		// Optional parts appear only when not null; e.g. with no secret, a verifier and no scope
		// the body reads
		// 'client_id=...&code_verifier=...&grant_type=authorization_code&code=...&redirect_uri=...'.
		StringBuilder sb = new StringBuilder();
		sb.append("client_id=").append(clientId);
		if (null != clientSecret)
			sb.append("&client_secret=").append(clientSecret);
		if (null != codeVerifier)
			sb.append("&code_verifier=").append(codeVerifier);
		sb.append("&grant_type=authorization_code");
		if (null != scope)
			sb.append("&scope=").append(scope);
		sb.append("&code=").append(code);
		sb.append("&redirect_uri=").append(redirectUri);
		byte[] postDataBytes = sb.toString().getBytes(StandardCharsets.UTF_8);
		HttpRequest httpRequest;
		FileContent fileContent;
		try {
			// Sent through AuthCodeHttpRequest with keyStoreConfig, so httpConfig, the timeouts
			// and useUrlConn play no part in this grant.
			httpRequest = new AuthCodeHttpRequest(tokenEndpoint, "POST",
					30, headers, postDataBytes,
					"application/x-www-form-urlencoded", keyStoreConfig, null);
			httpRequest.connect();
			fileContent = httpRequest.getResponse(false);
		} catch (Exception e) {
			throw new IOException("Could not send an OAuth code authorization grant to " + tokenEndpoint + " due to : "
					+ e.getMessage(), e);
		}
		String[] types = httpRequest.getResponseHeaders("Content-Type");
		boolean isJson = false;
		if (null != types && types.length > 0) {
			isJson = types[0].toLowerCase().startsWith("application/json");
		}
		if (!isJson) {
			throw new ParseException(
					"The OAuth code authorization grant response from " + tokenEndpoint
							+ " is no JSON but " + (types == null ? "<null>" : Arrays.asList(types)), 0);
		}

		String jsonString = null;
		try {
			String charsetName = fileContent.getCharset();
			jsonString = new String(fileContent.getContent(), charsetName == null ? "UTF-8" : charsetName);
			JsonResponse jsonObject = JsonResponseParser.parse(jsonString);
			String accessToken = jsonObject.getString("access_token");
			if (null == accessToken)
				throw new ParseException(
						"access_token missing in the OAuth code authorization grant response from " + tokenEndpoint + ": "
								+ jsonString, 0);
			// Overwrites the stored refresh token even with null; later refresh grants then fail
			// with an IOException until a new refresh token arrives.
			this.refreshToken = jsonObject.getString("refresh_token");
			if (null == this.refreshToken) {
				// A missing refresh_token is not fatal; only a warning is logged.
				Log.warn("The received response from the token endpoint " + tokenEndpoint + " does not contain a refresh_token. "
						+ "API calls to the resource server will only be possible until the access token expires. In case of Microsoft "
						+ "Azure the value 'offline_access' must be specified in the requested scope in order to get a refresh_token.");
			}
			final String expiresIn = jsonObject.getString("expires_in");
			if (null == expiresIn)
				throw new ParseException(
						"expires_in missing in the OAuth code authorization grant response from " + tokenEndpoint, 0);
			try {
				Integer.parseInt(expiresIn);
			} catch (Exception e) {
				throw new ParseException(
						"expires_in is no number in the OAuth code authorization grant response from " + tokenEndpoint + ": "
								+ e.getMessage(), 0);
			}
			// credentialID is optional; if it is absent the bundle gets a null credential id. The
			// bundle carries the redirectUri argument, and the redirectUri field is left
			// unchanged.
			String credentialId = jsonObject.getString("credentialID");
			return new TokenBundle(accessToken, this.refreshToken, redirectUri, credentialId);
		} catch (ClientDataException e) {
			String message = "Unparseable OAuth code authorization grant response from " + tokenEndpoint + ": " + jsonString;
			Log.error(e, message);
			throw new ParseException(message + ": " + e.getMessage(), 0);
		}
	}

	/**
	 * Sends one request with a bearer token and retries a bounded number of times, since each
	 * recovery step runs at most once per call. A 401 refreshes the delegated token, switches kind
	 * when no refresh token exists, or re-requests the app token; a 403 switches kind once.
	 * Example: the delegated token gets a 401 and is refreshed, the retry gets a 403, the call
	 * switches to the app token, fetches it because it is null, and succeeds; preferDelegatedToken
	 * becomes false. Other failures become ConfigExceptions.
	 */
	protected FileContent sendWithBearerToken(String url, final String method, Map<String, String> headers,
			byte[] body, String bodyContentType, boolean sign) throws ConfigException {
		boolean tryAgain;
		// Both stay null and false and are only passed through to HttpRequest.send.
		ClientCertConfig clientCertConfig = null;
		boolean hostNameVerifierAllowSelfSignedCert = false;
		FileContent ret = null;
		// Each counter becomes 1 after its recovery step, which bounds the loop; e.g. a second 401
		// on the delegated token after a refresh falls through to the throwing branch.
		int appAccessRequested = 0;
		int delegatedAccessRequested = 0;
		int request403AccessRequested = 0;
		// First try delegated access token, if there is one
		boolean useDelegatedToken = this.preferDelegatedToken;
		do {
			tryAgain = false;
			final int statusCode;
			{
				// A new map on each pass leaves the caller's map untouched and lets the current
				// token replace the previous Authorization value.
				Map<String, String> headers_ = new HashMap<String, String>();
				if (headers != null)
					headers_.putAll(headers);

				// Build the request headers using the access token
				String authorization;
				// Reads the fields anew on each pass, so a token fetched or refreshed in the
				// previous pass is used.
				String accessToken  = (useDelegatedToken ? this.accessToken : this.appAccessToken);
				// Fetches the app token once on demand; this counts as the app request, so a later
				// 401 on that token is not retried.
				if (null == accessToken && !useDelegatedToken && appAccessRequested == 0) {
					appAccessRequested = 1;
					try {
						this.appAccessToken = requestClientCredentialsToken(Constants.APP_ACCESS_SCOPE);
					} catch (Exception e1) {
						throw new ConfigException("Could not get a new OAuth access token: " + e1.getMessage(), e1);
					}
					accessToken = this.appAccessToken;
				}
				// A missing app token is requested once via client credentials; a missing
				// delegated token ends the call with this NullPointerException.
				Objects.requireNonNull(accessToken, "Cannot send request with bearer token since the token is null. "
						+ "useDelegatedToken=" + useDelegatedToken);
				authorization = "Bearer " + accessToken;
				headers_.put("Authorization", authorization);
				// Accept is forced to JSON and overrides any value the caller supplied.
				headers_.put("Accept", "application/json");

				// Send the request and retrieve a response
				try {
					ret = HttpRequest.send(url, method, headers_, body,
							bodyContentType, sign, this.useUrlConn, this.httpConfig, this.connectTimeout,
							this.readTimeout, clientCertConfig, hostNameVerifierAllowSelfSignedCert);
				} catch (ConfigException e) {
					statusCode = e.getStatusCode();
					// Only a ConfigException carries the HTTP status; a plain
					// IOException is never retried.
					if ( statusCode == 401
								&& (useDelegatedToken ? delegatedAccessRequested == 0 : appAccessRequested == 0)) {
						Log.info("OAuth bearer token ("+(useDelegatedToken ? "delegated" : "app")+") not accepted by the server (status 401). Will request a new access token.");
						try {
							if (useDelegatedToken) {
								// Without a refresh token the 401 is handled like a 403: the call
								// switches to the other token kind, once.
								if (this.refreshToken != null) {
									delegatedAccessRequested = 1;
									tryAgain = true;
									refreshAccessToken();
								} else {
									Log.info("OAuth bearer token ("+(useDelegatedToken ? "delegated" : "app")+") not accepted by the server (status 403). Will send the request again using the "+(useDelegatedToken ? "app" : "delegated")+" access token.");
									request403AccessRequested = 1;
									tryAgain = true;
									useDelegatedToken = !useDelegatedToken;
								}
							}
							else {
								// The flag is set before the call, so if the new app token is also
								// rejected with 401, the next pass throws.
								appAccessRequested = 1;
								tryAgain = true;
								this.appAccessToken = requestClientCredentialsToken(Constants.APP_ACCESS_SCOPE);
							}
						} catch (Exception e1) {
							throw new ConfigException("Could not get a new OAuth access token: " + e1.getMessage(), e1);
						}
					}
					else if (request403AccessRequested == 0 && (statusCode == 403)) {
						Log.info("OAuth bearer token ("+(useDelegatedToken ? "delegated" : "app")+") not accepted by the server (status 403). Will send the request again using the "+(useDelegatedToken ? "app" : "delegated")+" access token.");
						request403AccessRequested = 1;
						tryAgain = true;
						useDelegatedToken = !useDelegatedToken;
					}
					else {
						// A 404 gets its own message; both branches keep the status code in the
						// ConfigException for the caller.
						if (statusCode == 404)
							throw new ConfigException(statusCode, "Failed (404) to send the request authenticated with an OAuth bearer token: " + e.getMessage(), e);
						else
							throw new ConfigException(statusCode, "Failed to send the request authenticated with an OAuth bearer token: " + e.getMessage(), e);
					}
				} catch (IOException e) {
					throw new ConfigException("IO error when sending the request authenticated with an OAuth bearer token: " + e.getMessage(), e);
				}
			}
		}
		while (tryAgain);
		// Reached only after a successful send, so the next call starts with the kind that worked;
		// e.g. after a switch to the app token, later calls skip the delegated token.
		this.preferDelegatedToken = useDelegatedToken;
		return ret;
	}

	/**
	 * Exchanges a signed JWT for an access token through the JWT bearer grant. It sends no client
	 * credentials and no Accept header, does not check the response content type, and reads only
	 * access_token; every failure surfaces as a ConfigException.
	 */
	public String requestJwtBearerToken(String jwt) throws ConfigException {

		String postDataStr;
		try {
			// Only the grant type value is URL-encoded; the assertion is appended as given.
			postDataStr = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", "UTF-8")
					+ "&assertion=" + jwt;
		} catch (UnsupportedEncodingException e) {
			throw new ConfigException("Error when encoding request for OAuth Token Endpoint': " + e.getMessage(), e);
		}

		FileContent fileContent;
		String jsonString = null;
		try {
			final String bodyContentType = "application/x-www-form-urlencoded";
			Log.debug("POST " + this.tokenEndpoint + " with signed JWT as authorization grant and content type '" + bodyContentType + "'");
			fileContent = HttpRequest.send(this.tokenEndpoint, "POST", null, postDataStr.getBytes(StandardCharsets.UTF_8),
					bodyContentType, false, this.useUrlConn, this.httpConfig, this.connectTimeout, this.readTimeout,
					null, false);
		} catch (Exception e) {
			Log.error("Error while getting response for " + this.tokenEndpoint);
			throw new ConfigException("Error getting response from OAuth Token Endpoint': " + e.getMessage(), e);
		}

		JsonResponse jsonObject;
		try {
			String charsetName = fileContent.getCharset();
			jsonString = new String(fileContent.getContent(), charsetName == null ? "UTF-8" : charsetName);
			// The response holds the access token, so only its length is logged
			Log.debug("Response from OAuth Token Endpoint received, length " + jsonString.length());
			jsonObject = JsonResponseParser.parse(jsonString);
		} catch (Exception e) {
			Log.error("Unparseable OAuth token response for request on url " + this.tokenEndpoint + " : " + jsonString);
			throw new ConfigException("Could not parse the JSON response of the OAuth token endpoint: " + e.getMessage(), e);
		}

		String accessToken = null;
		// A null parse result is treated like a missing access_token.
		if (null != jsonObject)
			accessToken = jsonObject.getString("access_token");
		if (null == accessToken) {
			Log.error("Unexpected Result From Token Endpoint. Response: " + jsonString);
			throw new ConfigException("Did not find an access_token in the JSON response of the OAuth token endpoint"
					+ " for URL: " + this.tokenEndpoint + " Response: " + jsonString);
		}
		return accessToken;
	}

	/**
	 * Exchange an authentication code from a successful user authentication with new access tokens by using the authorization
	 * code grant type ({@code grant_type=authorization_code}) and Basic Auth in the "Authorization" header.
	 *
	 * @param authenticationCode the authentication code received during the login at the authorization server
	 * @param redirectUri the redirect URI that was registered at the authorization server
	 * @return the JSON response of the authorization server containing new access tokens
	 * @throws ConfigException in case of communication errors
	 */
	@NotNull
	public JsonResponse exchangeCodeWithBasicAuth(@NotNull String authenticationCode, @NotNull String redirectUri) throws ConfigException {

		// Code and redirect URI are URL-encoded in the body; client id and secret travel only in
		// the Authorization header.
		String postDataStr;
		try {
			postDataStr = "grant_type=authorization_code"
					+ "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")
					+ "&code=" + URLEncoder.encode(authenticationCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ConfigException("Error when encoding request for OAuth Token Endpoint': " + e.getMessage(), e);
		}

		FileContent fileContent;
		String jsonString = null;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		try {
			// Id and secret are each form-encoded before being joined with ':' and Base64-encoded,
			// so a ':' inside the id cannot split the pair.
			headers.put("Authorization", "Basic " +
					Base64Codec.encode(URLEncoder.encode(this.clientId, "UTF-8")
							+ ":" + URLEncoder.encode(this.clientSecret, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new ConfigException("Error when encoding request for OAuth Token Endpoint': " + e.getMessage(), e);
		}
		try {
			final String bodyContentType = "application/x-www-form-urlencoded";
			Log.debug("POST " + this.tokenEndpoint + " with Basic Auth and Auth Code as authorization grant and content type '" + bodyContentType + "'");
			fileContent = HttpRequest.send(this.tokenEndpoint, "POST", headers, postDataStr.getBytes(StandardCharsets.UTF_8),
					bodyContentType, false, this.useUrlConn, this.httpConfig, this.connectTimeout, this.readTimeout,
					null, false);
		} catch (Exception e) {
			Log.error("Error while getting response for " + this.tokenEndpoint);
			throw new ConfigException("Error getting response from OAuth Token Endpoint': " + e.getMessage(), e);
		}

		JsonResponse jsonObject;
		try {
			String charsetName = fileContent.getCharset();
			jsonString = new String(fileContent.getContent(), charsetName == null ? "UTF-8" : charsetName);
			// The response holds the tokens, so only its length is logged
			Log.debug("Response from OAuth Token Endpoint received, length " + jsonString.length());
			jsonObject = JsonResponseParser.parse(jsonString);
		} catch (Exception e) {
			Log.error("Unparseable OAuth token response for request on url " + this.tokenEndpoint + " : " + jsonString);
			throw new ConfigException("Could not parse the JSON response of the OAuth token endpoint: " + e.getMessage(), e);
		}

		if (null == jsonObject) {
			Log.error("Unexpected Result From Token Endpoint. Response: " + jsonString);
			throw new ConfigException("Received empty response in the JSON response of the OAuth token endpoint"
					+ " for URL: " + this.tokenEndpoint + " Response: " + jsonString);
		}

		// The access token is only checked for presence here; the caller reads it and any other
		// fields from the returned object.
		String accessToken = jsonObject.getString("access_token");
		if (null == accessToken) {
			Log.error("Unexpected Result From Token Endpoint. Response: " + jsonString);
			throw new ConfigException("Did not find an access_token in the JSON response of the OAuth token endpoint"
					+ " for URL: " + this.tokenEndpoint + " Response: " + jsonString);
		}
		// Hands back the whole parsed response; no field of this client is updated by this grant.
		return jsonObject;
	}
}
