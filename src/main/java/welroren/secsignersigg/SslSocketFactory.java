package welroren.secsignersigg;

import javax.net.ssl.SSLSocketFactory;

/**
 * <p>Gives the TLS socket factory of an HTTPS connection (client key, trusted servers, versions).
 */
public interface SslSocketFactory
{
	/**
	 * The JSSE factory the HTTPS connection builds its TLS sockets with.
	 */
	SSLSocketFactory getSocketFactory();
}
