package welroren.secsignersigg;

import java.io.Serializable;

/**
 * <p>The status of the signature service's answer to a request: its code (0 OK) and message.
 */
public abstract class StatusResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0, so a response whose status is never set reads as OK.
	 */
	private int statusCode;
	private String statusMsg;

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getStatusMsg()
	{
		return statusMsg;
	}

	public void setStatusMsg(String statusMsg)
	{
		this.statusMsg = statusMsg;
	}
}
