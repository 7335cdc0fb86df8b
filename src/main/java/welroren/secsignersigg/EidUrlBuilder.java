package welroren.secsignersigg;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * <p>The URLs of the TCToken flow: the eID client on the user's device (on its local port 24727,
 * BSI TR-03124) fetches the TCToken of the session from the TCToken endpoint of the eID server
 * at the base URL of the org's eID settings ({@code <base>/tcToken?eidSessionId=<id>}).
 */
public final class EidUrlBuilder
{
	/** The eID client on a desktop. */
	static final String CLIENT = "http://127.0.0.1:24727/eID-Client?tcTokenURL=";
	/** The eID client app on a mobile device. */
	static final String MOBILE_CLIENT = "eid://127.0.0.1:24727/eID-Client?tcTokenURL=";

	private EidUrlBuilder()
	{
	}

	/**
	 * The URL that starts the eID client with the session's TCToken URL.
	 *
	 * @param mobile whether the client is the app of a mobile device
	 * @param switchedFromDesktop whether the user went on on his mobile device from the desktop
	 */
	public static String build(boolean mobile, String baseUrl, String sessionId, boolean switchedFromDesktop)
	{
		// The switchedfromdesktop flag is a bare parameter without a value, appended only when
		// set.
		String tcTokenUrl = baseUrl + "/tcToken?eidSessionId=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8)
				+ (switchedFromDesktop ? "&switchedfromdesktop" : "");
		// The TCToken URL is encoded a second time because it travels as the tcTokenURL value; for
		// example '/' becomes %2F and '&' becomes %26.
		return (mobile ? MOBILE_CLIENT : CLIENT) + URLEncoder.encode(tcTokenUrl, StandardCharsets.UTF_8);
	}

	/** The URL that starts the eID client of a desktop with the session's TCToken URL. */
	public static String build(String baseUrl, String sessionId, boolean switchedFromDesktop)
	{
		// This overload always targets the desktop client.
		return build(false, baseUrl, sessionId, switchedFromDesktop);
	}
}
