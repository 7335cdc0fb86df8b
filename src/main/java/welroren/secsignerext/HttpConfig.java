package welroren.secsignerext;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * <p>How HTTP requests reach their servers: directly, or through an HTTP proxy.
 */
public class HttpConfig
{
	private final String proxyHost;
	private final int proxyPort;

	/**
	 * @param proxyHost the proxy's host, null for direct connections
	 * @param proxyPort the proxy's port
	 */
	public HttpConfig(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * The proxy to connect through; {@link Proxy#NO_PROXY} without a proxy host.
	 */
	public Proxy getProxy()
	{
		// An empty host counts as none. createUnresolved leaves the host name to be resolved when
		// connecting; a port outside 0–65535 throws here.
		return proxyHost == null || proxyHost.isEmpty() ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, proxyPort));
	}
}
