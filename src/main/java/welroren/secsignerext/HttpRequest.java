package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.secsignersigg.Log;
import welroren.secsignersigg.ConfigException;

/**
 * <p>One HTTP(S) request: {@link #connect()} sends it and reads the whole response, which the
 * getters then give. Subclasses open the connection (proxy, TLS settings, timeouts).
 */
public abstract class HttpRequest
{
	private final String url;
	private final String method;
	private final Map<String, String> headers;
	private final byte[] body;
	private final String contentType;

	private int statusCode;
	private Map<String, List<String>> responseHeaders;
	private byte[] responseBody;

	protected HttpRequest(String url, String method, Map<String, String> headers, byte[] body, String contentType)
	{
		this.url = url;
		this.method = method;
		this.headers = headers;
		this.body = body;
		this.contentType = contentType;
	}

	/**
	 * Opens the (not yet connected) connection to the URL.
	 */
	protected abstract HttpURLConnection openConnection(URL url) throws IOException;

	/**
	 * Sends the request and reads the response, whatever its status.
	 */
	public void connect() throws IOException
	{
		URL u = new URL(url);
		String protocol = u.getProtocol().toLowerCase(Locale.ROOT);
		if (!protocol.equals("http") && !protocol.equals("https"))
		{
			throw new IOException("URL not valid: " + url);
		}
		HttpURLConnection connection = openConnection(u);
		try
		{
			connection.setRequestMethod(method);
			connection.setInstanceFollowRedirects(false);
			if (headers != null)
			{
				for (Map.Entry<String, String> header : headers.entrySet())
				{
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (body != null)
			{
				if (contentType != null)
				{
					connection.setRequestProperty("Content-Type", contentType);
				}
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(body);
				}
			}
			statusCode = connection.getResponseCode();
			responseHeaders = connection.getHeaderFields();
			InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			if (in != null)
			{
				try (InputStream stream = in)
				{
					stream.transferTo(content);
				}
			}
			responseBody = content.toByteArray();
		}
		finally
		{
			connection.disconnect();
		}
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * The values of the response header (the name in any case); null if it was not sent.
	 */
	public String[] getResponseHeaders(String name)
	{
		if (responseHeaders == null)
		{
			return null;
		}
		List<String> values = new ArrayList<>();
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet())
		{
			if (header.getKey() != null && header.getKey().equalsIgnoreCase(name))
			{
				values.addAll(header.getValue());
			}
		}
		return values.isEmpty() ? null : values.toArray(new String[0]);
	}

	/**
	 * The response body with its content type and charset.
	 *
	 * @param failOnError whether a status outside 200–299 throws
	 * @throws ConfigException if failOnError and the status is no success; its status code is the
	 *             HTTP status
	 */
	public FileContent getResponse(boolean failOnError) throws ConfigException
	{
		if (responseBody == null)
		{
			throw new IllegalStateException("The request to " + url + " has not been sent.");
		}
		if (failOnError && (statusCode < 200 || statusCode > 299))
		{
			throw new ConfigException(statusCode, "The HTTP request at " + url + " failed with HTTP status code " + statusCode
					+ " with result: " + new String(responseBody, StandardCharsets.UTF_8));
		}
		String[] types = getResponseHeaders("Content-Type");
		String type = types == null ? null : types[0];
		return new FileContent(responseBody, type, charsetOf(type));
	}

	private static String charsetOf(String contentType)
	{
		if (contentType == null)
		{
			return null;
		}
		for (String part : contentType.split(";"))
		{
			String p = part.trim();
			if (p.toLowerCase(Locale.ROOT).startsWith("charset="))
			{
				return p.substring(8).replace("\"", "").trim();
			}
		}
		return null;
	}

	/**
	 * Sends a request and returns the response body.
	 *
	 * @param sign whether the body's SHA-256 digest is sent along in a Digest header
	 * @param useUrlConn whether the connection is opened as the JVM's settings say (system proxy
	 *            selection) rather than by httpConfig
	 * @param connectTimeout the connect timeout in ms, 0 for none
	 * @param readTimeout the read timeout in ms, 0 for none
	 * @param clientCertConfig the client certificate shown in TLS, null for none
	 * @param allowSelfSignedCert whether any server certificate and host name is accepted
	 * @throws ConfigException if the status is no success; its status code is the HTTP status
	 * @throws IOException if the server cannot be reached
	 */
	public static FileContent send(String url, String method, Map<String, String> headers, byte[] body, String contentType,
			boolean sign, boolean useUrlConn, HttpConfig httpConfig, int connectTimeout, int readTimeout,
			ClientCertConfig clientCertConfig, boolean allowSelfSignedCert) throws ConfigException, IOException
	{
		TimeoutHttpRequest request = new TimeoutHttpRequest(url, method, useUrlConn ? null : httpConfig, connectTimeout, readTimeout,
				clientCertConfig, allowSelfSignedCert, 0, headers, body, contentType, sign);
		request.useSystemProxy = useUrlConn;
		request.connect();
		return request.getResponse(true);
	}

	/**
	 * GETs the URL (with the default timeouts), tried again up to the number of retries when the
	 * server cannot be reached.
	 *
	 * @param useUrlConn whether the connection is opened as the JVM's settings say rather than by
	 *            httpConfig
	 * @param maxLength the most bytes of content accepted
	 * @param allowSelfSignedCert whether any server certificate and host name is accepted
	 * @throws ConfigException if the status is no success or the content is longer than accepted
	 */
	public static FileContent fetch(String url, boolean useUrlConn, HttpConfig httpConfig, int retries, int maxLength,
			boolean allowSelfSignedCert) throws ConfigException, IOException
	{
		for (int attempt = 0;; attempt++)
		{
			try
			{
				FileContent content = send(url, "GET", null, null, null, false, useUrlConn, httpConfig, 0, 0, null, allowSelfSignedCert);
				if (content.getContent() != null && content.getContent().length > maxLength)
				{
					throw new ConfigException("The content at " + url + " is longer than " + maxLength + " bytes.");
				}
				return content;
			}
			catch (IOException e)
			{
				if (attempt >= retries)
				{
					throw e;
				}
				Log.warn("GET " + url + " failed (" + e.getMessage() + "); trying again.");
			}
		}
	}

	/**
	 * The headers with the body's Digest header added, for signed requests.
	 */
	static Map<String, String> withDigest(Map<String, String> headers, byte[] body)
	{
		Map<String, String> signed = new java.util.HashMap<>();
		if (headers != null)
		{
			signed.putAll(headers);
		}
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(body == null ? new byte[0] : body);
			signed.put("Digest", "SHA-256=" + Base64.getEncoder().encodeToString(digest));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		return signed;
	}
}
