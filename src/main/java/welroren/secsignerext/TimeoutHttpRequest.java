package welroren.secsignerext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * <p>An HTTP(S) request with connect and read timeouts, both capped by an overall timeout, sent
 * through the proxy of an {@link HttpConfig} and showing a client certificate if given.
 */
public class TimeoutHttpRequest extends HttpRequest
{
	private final HttpConfig httpConfig;
	private final int connectTimeout;
	private final int readTimeout;
	private final ClientCertConfig clientCertConfig;
	private final boolean allowSelfSignedCert;

	/** Whether the JVM's proxy selection is used instead of the HttpConfig's proxy. */
	boolean useSystemProxy;

	/**
	 * @param connectTimeout the connect timeout in ms, 0 for none
	 * @param readTimeout the read timeout in ms, 0 for none
	 * @param timeoutSeconds caps both timeouts, 0 for no cap
	 * @param sign whether the body's SHA-256 digest is sent along in a Digest header
	 */
	public TimeoutHttpRequest(String url, String method, HttpConfig httpConfig, int connectTimeout, int readTimeout,
			ClientCertConfig clientCertConfig, boolean allowSelfSignedCert, int timeoutSeconds, Map<String, String> headers,
			byte[] body, String contentType, boolean sign)
	{
		// The Digest header is added before the superclass keeps the headers, so it covers the
		// body as passed here.
		super(url, method, sign ? withDigest(headers, body) : headers, body, contentType);
		this.httpConfig = httpConfig;
		this.connectTimeout = cap(connectTimeout, timeoutSeconds);
		this.readTimeout = cap(readTimeout, timeoutSeconds);
		this.clientCertConfig = clientCertConfig;
		this.allowSelfSignedCert = allowSelfSignedCert;
	}

	private static int cap(int timeoutMs, int timeoutSeconds)
	{
		if (timeoutSeconds <= 0)
		{
			return timeoutMs;
		}
		long capMs = timeoutSeconds * 1000L;
		// A non-positive timeout takes the cap. With a 30 s cap, 60000 ms gives 30000, 0 gives
		// 30000, and 10000 stays 10000.
		return (int) (timeoutMs <= 0 ? capMs : Math.min(timeoutMs, capMs));
	}

	@Override
	protected HttpURLConnection openConnection(URL url) throws IOException
	{
		HttpURLConnection connection;
		if (useSystemProxy)
		{
			// Without a Proxy argument the JVM's default ProxySelector decides, and the
			// HttpConfig's proxy is ignored.
			connection = (HttpURLConnection) url.openConnection();
		}
		else
		{
			// Without an HttpConfig the connection goes direct, not through the JVM's proxy
			// settings.
			connection = (HttpURLConnection) url.openConnection(httpConfig == null ? Proxy.NO_PROXY : httpConfig.getProxy());
		}
		// HttpURLConnection treats 0 as no timeout, so an uncapped 0 waits indefinitely.
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		// Plain HTTP, or HTTPS with neither option set, keeps the JVM's default socket factory.
		if (connection instanceof HttpsURLConnection && (clientCertConfig != null || allowSelfSignedCert))
		{
			HttpsURLConnection https = (HttpsURLConnection) connection;
			try
			{
				KeyManager[] keyManagers = clientCertConfig == null ? null : clientCertConfig.getKeyManagers();
				TrustManager[] trustManagers = allowSelfSignedCert ? new TrustManager[] { new AcceptingTrustManager() } : null;
				SSLContext context = SSLContext.getInstance("TLS");
				// A null array leaves that side to the JSSE defaults, so a client certificate
				// alone still uses the default trust.
				context.init(keyManagers, trustManagers, null);
				https.setSSLSocketFactory(context.getSocketFactory());
			}
			catch (GeneralSecurityException e)
			{
				throw new IOException("Cannot set up TLS for " + url + ": " + e.getMessage(), e);
			}
			if (allowSelfSignedCert)
			{
				https.setHostnameVerifier((host, session) -> true);
			}
		}
		return connection;
	}

	/**
	 * Accepts every server certificate (self-signed ones included).
	 */
	private static final class AcceptingTrustManager implements X509TrustManager
	{
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}
}
