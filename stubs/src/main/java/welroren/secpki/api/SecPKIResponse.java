/*
 * Stand-in for the response base class of the SecPKI server API (welroren.secpki.api), whose
 * client library is not in the tree: a result code and a result body.
 */
package welroren.secpki.api;

import java.io.Serializable;

public class SecPKIResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int code;
	private String body;

	public SecPKIResponse()
	{
	}

	/**
	 * @param code result code of the operation
	 * @param body result body
	 */
	public SecPKIResponse(int code, String body)
	{
		this.code = code;
		this.body = body;
	}

	public int getCode()
	{
		return code;
	}

	public String getBody()
	{
		return body;
	}
}
