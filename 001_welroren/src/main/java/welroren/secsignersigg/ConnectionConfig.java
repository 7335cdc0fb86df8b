package welroren.secsignersigg;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * <p>How HTTP connections to outside servers are made: directly or through an HTTP proxy.
 */
public class ConnectionConfig
{
	private final String proxyHost;
	private final int proxyPort;

	/**
	 * @param proxyHost the proxy's host, or null to connect directly
	 */
	public ConnectionConfig(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * @return the proxy to connect through; {@link Proxy#NO_PROXY} without one
	 */
	public Proxy getProxy()
	{
		return null == proxyHost || proxyHost.isBlank() ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
	}
}
