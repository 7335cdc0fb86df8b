package welroren.secsignerext;

import java.util.Map;

/**
 * <p>The request of an authorization code grant: sent directly or through the HttpConfig's proxy,
 * showing the key store's client certificate if one is given (mutual TLS at the token endpoint).
 */
public class AuthCodeHttpRequest extends TimeoutHttpRequest
{
	public AuthCodeHttpRequest(String url, String method, int timeoutSeconds, Map<String, String> headers, byte[] body,
			String contentType, KeyStoreConfig keyStoreConfig, HttpConfig httpConfig)
	{
		// A null key store config passes null instead of a client certificate config.
		super(url, method, httpConfig, 0, 0, keyStoreConfig == null ? null : new ClientCertConfig(keyStoreConfig), false,
				timeoutSeconds, headers, body, contentType, false);
	}
}
