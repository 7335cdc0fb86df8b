package welroren.secsignersigg;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * <p>JSON requests of the remote signature provider clients (Swisscom, Cloud Signature
 * Consortium API, DocuSign), sent by the project's HTTP request ({@link HttpRequest}); an answer
 * that is no success becomes an IOException with the provider's text.
 */
final class RemoteSigHttp
{
	/**
	 * Applied to every request of these clients.
	 */
	private static final int TIMEOUT_SECONDS = 30;

	private RemoteSigHttp()
	{
	}

	/**
	 * POSTs the map as JSON; the JSON answer.
	 */
	static Map<String, Object> postJson(String url, Map<String, ?> body, Map<String, String> headers) throws IOException
	{
		// Serialised to UTF-8 JSON bytes, then sent like JSON text that was prepared beforehand.
		return postJson(url, AbstractRestHandler.toJson(body).getBytes(StandardCharsets.UTF_8), headers);
	}

	/**
	 * POSTs the JSON text as it is (e.g. as it was signed); the JSON answer.
	 */
	static Map<String, Object> postJson(String url, byte[] json, Map<String, String> headers) throws IOException
	{
		// The bytes are sent unchanged, so a signature over them stays valid.
		return send(url, "POST", json, "application/json", headers);
	}

	/**
	 * POSTs the values as a form; the JSON answer.
	 */
	static Map<String, Object> postForm(String url, Map<String, String> form, Map<String, String> headers) throws IOException
	{
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> value : form.entrySet())
		{
			// Null values are left out entirely, not sent as empty.
			if (value.getValue() != null)
			{
				// The & goes only between pairs, e.g. a=1&b=2.
				text.append(text.length() == 0 ? "" : "&").append(URLEncoder.encode(value.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(value.getValue(), StandardCharsets.UTF_8));
			}
		}
		return send(url, "POST", text.toString().getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", headers);
	}

	/**
	 * GETs the JSON at the URL.
	 */
	static Map<String, Object> getJson(String url) throws IOException
	{
		// Sent with no body, content type or headers.
		return send(url, "GET", null, null, null);
	}

	/**
	 * The URL encoded for a query parameter.
	 */
	static String encode(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static Map<String, Object> send(String url, String method, byte[] body, String contentType, Map<String, String> headers)
			throws IOException
	{
		// A missing URL fails before any connection is tried.
		if (url == null)
		{
			throw new IOException("The remote signature provider's URL is not configured.");
		}
		try
		{
			DocumentContent answer = HttpRequest.execute(url, method, headers, body, contentType, false, true, null, TIMEOUT_SECONDS, 0, null,
					false);
			// The content is read as UTF-8 text before parsing; with no content, null is handed to
			// the parser.
			return AbstractRestHandler.fromJson(answer.getContent() == null ? null : new String(answer.getContent(), StandardCharsets.UTF_8));
		}
		catch (ConfigException e)
		{
			// A ConfigException becomes an IOException with the same message, so callers deal with
			// one exception type.
			throw new IOException(e.getMessage(), e);
		}
	}
}
