package welroren.secpki.api;

import java.io.Serializable;

/**
 * <p>A request of the SecPKI API ({@link SecPKIApiIntern}); the requests of the single operations
 * add their data. A request may carry the application PIN credentials the server's settings give
 * (the id, key and secret the portal authenticates with at the ID server).
 */
public class SecPKIRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Gson writes these private fields directly, and by default it leaves null fields out, so a
	 * request without credentials sends none.
	 */
	private String pinAuthId;
	private String pinAuthKey;
	private String pinAuthSecret;

	/**
	 * Sets the application PIN credentials the request is sent with.
	 */
	public void setApplicationPINAuthentication(String id, String key, String secret)
	{
		this.pinAuthId = id;
		this.pinAuthKey = key;
		this.pinAuthSecret = secret;
	}

}
