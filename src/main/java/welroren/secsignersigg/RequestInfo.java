package welroren.secsignersigg;

import java.util.List;
import java.util.Map;

/**
 * <p>What the server knows of a request it serves: its name (method and path), the client's
 * host and browser, and the query parameters, for the task list, the logs and the pages. A
 * request thread ({@link DbContext}) holds the one it serves.
 */
public class RequestInfo
{
	private final String requestName;
	private final String remoteHost;
	private final String userAgent;
	private final Map<String, List<String>> parameters;

	/**
	 * @param requestName  the method and the path, e.g. "GET /rest/v1/Task"
	 * @param remoteHost   the client's host (address)
	 */
	public RequestInfo(String requestName, String remoteHost)
	{
		// Without a User-Agent, isMobile() is false.
		this(requestName, remoteHost, null);
	}

	/**
	 * @param userAgent    the client's User-Agent header, or null
	 */
	public RequestInfo(String requestName, String remoteHost, String userAgent)
	{
		// An empty map, so getParameter() answers null here rather than failing.
		this(requestName, remoteHost, userAgent, Map.of());
	}

	/**
	 * @param parameters  the query parameters by name
	 */
	public RequestInfo(String requestName, String remoteHost, String userAgent, Map<String, List<String>> parameters)
	{
		this.requestName = requestName;
		this.remoteHost = remoteHost;
		this.userAgent = userAgent;
		// The map must not be null: getParameter() looks it up without a check.
		this.parameters = parameters;
	}

	public String getRequestName()
	{
		return requestName;
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}

	/** Whether the client is a browser of a mobile device (its User-Agent says "Mobi" or "Android"). */
	public boolean isMobile()
	{
		// The match is case-sensitive and on a substring, so "Mobile" also counts.
		return userAgent != null && (userAgent.contains("Mobi") || userAgent.contains("Android"));
	}

	/**
	 * The (first) value of the query parameter, or null without one.
	 */
	public String getParameter(String name)
	{
		List<String> values = parameters.get(name);
		// A flag parameter gives "", not null. Of a repeated parameter only the first value
		// counts.
		return values == null || values.isEmpty() ? null : values.get(0);
	}
}
