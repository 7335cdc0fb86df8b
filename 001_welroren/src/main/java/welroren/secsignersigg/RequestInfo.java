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

	/**
	 * @param requestName  the method and the path, e.g. "GET /rest/v1/Task"
	 * @param remoteHost   the client's host (address)
	 */
	public RequestInfo(String requestName, String remoteHost)
	{
		this.requestName = requestName;
		this.remoteHost = remoteHost;
	}

	public String getRequestName()
	{
		return requestName;
	}

	public String getRemoteHost()
	{
		return remoteHost;
	}
}
