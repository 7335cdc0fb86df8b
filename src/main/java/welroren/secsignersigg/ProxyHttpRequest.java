package welroren.secsignersigg;

import welroren.secsignerext.HttpConfig;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

/**
 * <p>An HTTP(S) request made as the connection settings say (through a proxy or directly), with
 * its own read timeout, retries of a connection that fails on the network, and, where allowed,
 * redirects followed.
 */
public class ProxyHttpRequest extends SimpleHttpRequest
{
	/**
	 * Counts hops after the first response: five redirects in a row are followed, and a sixth
	 * fails.
	 */
	private static final int MAX_REDIRECTS = 5;

	private final HttpConfig config;
	private final int readTimeoutSeconds;
	private final int networkRetries;
	private final boolean redirects;
	private SimpleHttpRequest redirected;

	/**
	 * @param config             the proxy settings; null to connect directly
	 * @param readTimeoutSeconds the read timeout in seconds; 0 for none
	 * @param networkRetries     how often a connection that fails on the network is tried again
	 * @param checkHostName      false accepts a TLS server certificate of another host name
	 * @param connectTimeout     the connect timeout in seconds
	 * @param redirects          whether redirects (3xx with a Location) are followed
	 */
	public ProxyHttpRequest(String url, String method, HttpConfig config, int readTimeoutSeconds, int networkRetries,
			CertificateValidator validator, boolean checkHostName, int connectTimeout, Map<String, String> headers, byte[] body,
			String contentType, boolean redirects) throws MalformedURLException, IOException
	{
		super(url, method, connectTimeout, headers, body, contentType, null, validator);
		this.config = config;
		this.readTimeoutSeconds = readTimeoutSeconds;
		this.networkRetries = networkRetries;
		// Stored inverted in the inherited flag; each redirect hop passes it back as
		// !acceptAnyHostName.
		this.acceptAnyHostName = !checkHostName;
		this.redirects = redirects;
	}

	@Override
	protected Proxy getProxy()
	{
		return null == config ? Proxy.NO_PROXY : config.getProxy();
	}

	@Override
	protected int getReadTimeoutMs()
	{
		// Converts seconds to milliseconds: 30 gives 30000, and 0 stays 0, meaning no timeout.
		return readTimeoutSeconds * 1000;
	}

	@Override
	public void connect() throws IOException
	{
		// With networkRetries 2 there are up to 3 attempts; 0 or a negative value means a single
		// attempt.
		for (int attempt = 0;; attempt++)
		{
			try
			{
				super.connect();
				return;
			}
			catch (IOException e)
			{
				if (attempt >= networkRetries)
				{
					// The last failure is thrown; earlier ones are only logged.
					throw e;
				}
				// The next attempt starts at once, with no wait.
				Log.warn("HTTP connection to " + getUrl() + " failed, trying again: " + e.getMessage());
			}
		}
	}

	@Override
	public DocumentContent readResponse(boolean expectConfigData) throws ConfigException, IOException
	{
		// Read without the empty-data check, which is made below on the final response only.
		DocumentContent response = super.readResponse(false);
		SimpleHttpRequest current = this;
		for (int hops = 1; redirects && isRedirect(current.getStatusCode()) && current.getHeaderValues("Location").length > 0; hops++)
		{
			if (hops > MAX_REDIRECTS)
			{
				throw new IOException("Too many redirects from " + getUrl());
			}
			// The Location is resolved against the current URL, so a relative one works; only its
			// first value counts.
			String next = new URL(current.getUrl(), current.getHeaderValues("Location")[0]).toString();
			Log.debug("HTTP redirect to " + next);
			// Each hop is a new request with the same method, headers, body and settings. Its own
			// redirect flag is false, so only this loop follows the chain. The connect timeout
			// goes back from milliseconds to seconds: 15000 gives 15.
			current = new ProxyHttpRequest(next, getMethod(), config, readTimeoutSeconds, networkRetries, getValidator(), !acceptAnyHostName,
				getTimeoutMs() / 1000, headers, getBody(), getContentType(), false);
			response = current.readResponse(false);
			// Remembered so that getStatusCode reports the last hop's status.
			redirected = current;
		}
		if (expectConfigData && response.getContent().length == 0)
		{
			throw new ConfigException("The response of " + current.getUrl() + " holds no data (HTTP status " + current.getStatusCode() + ").");
		}
		return response;
	}

	private static boolean isRedirect(int status)
	{
		return status >= 300 && status < 400;
	}

	@Override
	public int getStatusCode() throws IOException
	{
		// After a redirect, the status is that of the final response, not of this request's own.
		return null != redirected ? redirected.getStatusCode() : super.getStatusCode();
	}
}
