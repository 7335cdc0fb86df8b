package welroren.secsignersigg;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import welroren.mobile.bo.EidConfig;

/**
 * <p>The TCToken URLs of the alternate flow: the TCToken endpoint at the alternate base URL of the
 * org's eID settings, with the request id of the session's builder, the redirect value (where the
 * eID server sends the user back) and the session's further parameters.
 */
public class EidTcTokenBuilder
{
	/**
	 * Fixed for the builder's life, so every TCToken URL built from one builder carries the same
	 * request id.
	 */
	private final String requestId;

	private EidTcTokenBuilder(String requestId)
	{
		this.requestId = requestId;
	}

	/** A builder for a new session, with a new random request id. */
	public static EidTcTokenBuilder create()
	{
		return new EidTcTokenBuilder(SessionManager.newSessionId());
	}

	/**
	 * The TCToken URL.
	 *
	 * @param viaClient whether the URL starts the eID client (of a desktop) with it, else the
	 *            TCToken URL itself
	 * @param redirect the redirect value
	 */
	public static String build(EidConfig config, EidTcTokenBuilder builder, boolean viaClient, String redirect, Map<String, String> params)
	{
		// Each key and value is URL-encoded separately, so an '&' or '=' inside a value cannot
		// split it. Parameters follow the map's iteration order.
		StringBuilder url = new StringBuilder(EidConfigLoader.getAlternateBaseUrl(config)).append("/tcToken?requestId=")
				.append(URLEncoder.encode(builder.requestId, StandardCharsets.UTF_8)).append("&redirect=")
				.append(URLEncoder.encode(redirect, StandardCharsets.UTF_8));
		for (Map.Entry<String, String> e : params.entrySet())
		{
			url.append('&').append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		// For the client, the finished TCToken URL is encoded once more as a whole, because it
		// becomes the value of the client's tcTokenURL parameter.
		return viaClient ? EidUrlBuilder.CLIENT + URLEncoder.encode(url.toString(), StandardCharsets.UTF_8) : url.toString();
	}
}
