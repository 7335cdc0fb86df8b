package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * <p>An HTTP(S) request over a direct connection (the JDK's URL connection). The timeout given
 * is the connect and read timeout. {@link #connect()} connects, {@link #send()} sends the request
 * (connecting first if need be), {@link #readResponse(boolean)} reads the whole response (sending
 * the request first if need be). A server certificate validator, where given, is asked about the
 * server's chain before the request is sent.
 */
public class SimpleHttpRequest extends HttpRequest
{
	private URL parsedUrl;
	private SslSocketFactory sslSocketFactory;
	private HttpURLConnection connection;
	/**
	 * Set after the first send(), with or without a body, so later calls write nothing.
	 */
	private boolean sent;
	private int statusCode;
	private Map<String, List<String>> responseHeaders;
	private X509Cert[] certificateChain;

	/** Whether a TLS server certificate of another host name is accepted. */
	protected boolean acceptAnyHostName;

	/**
	 * @param timeout the connect and read timeout in seconds; 0 for none
	 * @param sslSocketFactory the TLS socket factory of an https URL; null for the JDK's default
	 * @param validator accepts or refuses the server's certificate chain; null for the JDK's check only
	 */
	public SimpleHttpRequest(String url, String method, int timeout, Map<String, String> headers, byte[] body, String contentType,
			SslSocketFactory sslSocketFactory, CertificateValidator validator) throws MalformedURLException, IOException
	{
		super(url, method, timeout, headers, body, contentType, validator);
		this.sslSocketFactory = sslSocketFactory;
	}

	@Override
	protected void setParsedUrl(RedirectUrl url) throws MalformedURLException
	{
		this.parsedUrl = new URL(url.toString());
	}

	protected URL getUrl()
	{
		return parsedUrl;
	}

	/**
	 * The proxy the connection goes through; none here.
	 */
	protected Proxy getProxy()
	{
		return Proxy.NO_PROXY;
	}

	/**
	 * The read timeout in milliseconds.
	 */
	protected int getReadTimeoutMs()
	{
		return getTimeoutMs();
	}

	@Override
	public void connect() throws IOException
	{
		// A second call reuses the open connection. close() clears it, so the next call opens a
		// new one.
		if (null != connection)
		{
			return;
		}
		HttpURLConnection c = (HttpURLConnection) parsedUrl.openConnection(getProxy());
		// A negative timeout becomes 0 (no timeout), because setConnectTimeout and setReadTimeout
		// throw on negatives.
		c.setConnectTimeout(Math.max(0, getTimeoutMs()));
		c.setReadTimeout(Math.max(0, getReadTimeoutMs()));
		// Redirects are not followed, so the caller gets the 3xx status and can read its Location
		// header.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(getMethod());
		// An https URL without a factory keeps the JDK's default socket factory.
		if (c instanceof HttpsURLConnection && null != sslSocketFactory)
		{
			((HttpsURLConnection) c).setSSLSocketFactory(sslSocketFactory.getSocketFactory());
		}
		if (null != headers)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
			{
				c.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// Fixed-length mode must be set before connect() and sends the body's length as
		// Content-Length. The output stream then accepts exactly that many bytes.
		if (null != getBody())
		{
			if (null != getContentType())
			{
				c.setRequestProperty("Content-Type", getContentType());
			}
			c.setDoOutput(true);
			c.setFixedLengthStreamingMode(getBody().length);
		}
		if (acceptAnyHostName && c instanceof HttpsURLConnection)
		{
			((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
		}
		c.connect();
		// connection is set before the validator runs, so close() can still disconnect it if
		// validation throws.
		connection = c;
		if (isHttps())
		{
			List<X509Cert> chain = new ArrayList<>();
			for (Certificate certificate : ((HttpsURLConnection) c).getServerCertificates())
			{
				chain.add(new X509Cert((X509Certificate) certificate));
			}
			certificateChain = chain.toArray(new X509Cert[0]);
			if (null != getValidator())
			{
				getValidator().validateChain(certificateChain, parsedUrl.getHost());
			}
		}
	}

	@Override
	public void send() throws IOException
	{
		connect();
		// The body is written at most once, on the first send().
		if (!sent && null != getBody())
		{
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(getBody());
			}
		}
		sent = true;
	}

	/**
	 * @param expectConfigData whether the response must hold data (an empty body is refused)
	 * @throws ConfigException if data was expected and the response has none
	 */
	@Override
	public DocumentContent readResponse(boolean expectConfigData) throws ConfigException, IOException
	{
		send();
		statusCode = connection.getResponseCode();
		responseHeaders = connection.getHeaderFields();
		// For status 400 and above, getInputStream throws, so the body is read from the error
		// stream. That stream may be null, which gives an empty body.
		InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (null != in)
		{
			try (in)
			{
				in.transferTo(data);
			}
		}
		// An empty body fails only when data is expected. The status goes into the message, so a
		// 404 with no body stays recognisable.
		if (expectConfigData && data.size() == 0)
		{
			throw new ConfigException("The response of " + parsedUrl + " holds no data (HTTP status " + statusCode + ").");
		}
		return new DocumentContent(data.toByteArray(), connection.getContentType(), null, fileName(), parsedUrl.toString(), null);
	}

	/**
	 * The file name the response names (Content-Disposition), else the last segment of the URL's path.
	 */
	private String fileName()
	{
		// For example, attachment; filename="a.pdf"; size=3 gives a.pdf. Without the header, the
		// path /x/report gives report, and a path ending in '/' gives an empty name.
		String disposition = connection.getHeaderField("Content-Disposition");
		int at = null == disposition ? -1 : disposition.indexOf("filename=");
		if (at >= 0)
		{
			return disposition.substring(at + 9).split(";")[0].replace("\"", "").trim();
		}
		String path = parsedUrl.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String[] getHeaderValues(String name)
	{
		if (null != responseHeaders)
		{
			for (Map.Entry<String, List<String>> header : responseHeaders.entrySet())
			{
				// Names are compared ignoring case. The status line has a null key and is passed
				// over.
				if (null != header.getKey() && header.getKey().equalsIgnoreCase(name))
				{
					return header.getValue().toArray(new String[0]);
				}
			}
		}
		return new String[0];
	}

	@Override
	public X509Cert[] getCertificateChain() throws IOException
	{
		connect();
		// Returns a copy, so callers cannot change the stored chain. Plain http gives an empty
		// array.
		return null == certificateChain ? new X509Cert[0] : certificateChain.clone();
	}

	@Override
	public int getStatusCode() throws IOException
	{
		// 0 until readResponse has run. Unlike the other reads, this does not send the request.
		return statusCode;
	}

	@Override
	public void close()
	{
		if (null != connection)
		{
			connection.disconnect();
			connection = null;
		}
	}
}
