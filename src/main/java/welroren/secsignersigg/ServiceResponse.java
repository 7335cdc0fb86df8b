package welroren.secsignersigg;

/**
 * The outcome of a service call: status code 0 for success, else an error code with its message.
 */
public class ServiceResponse
{
	private final int statusCode;
	private final String statusMsg;

	/**
	 * Both values are fixed here and the class has no setters, so a response never changes.
	 */
	public ServiceResponse(int statusCode, String statusMsg)
	{
		this.statusCode = statusCode;
		this.statusMsg = statusMsg;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getStatusMsg()
	{
		return statusMsg;
	}
}
