package welroren.secsignersigg;

/**
 * <p>What the server knows of a request it serves: its name (method and path) and the client's
 * host, for the task list and the logs. A request thread ({@link DbContext}) holds the one it
 * serves.
 */
public class RequestInfo
{
	private final String requestName;
	private final String remoteHost;
	private final String userAgent;

	/**
	 * @param requestName  the method and the path, e.g. "GET /rest/v1/Task"
	 * @param remoteHost   the client's host (address)
	 */
	public RequestInfo(String requestName, String remoteHost)
	{
		this(requestName, remoteHost, null);
	}

	/**
	 * @param userAgent    the client's User-Agent header, or null
	 */
	public RequestInfo(String requestName, String remoteHost, String userAgent)
	{
		this.requestName = requestName;
		this.remoteHost = remoteHost;
		this.userAgent = userAgent;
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
		return userAgent != null && (userAgent.contains("Mobi") || userAgent.contains("Android"));
	}
}
