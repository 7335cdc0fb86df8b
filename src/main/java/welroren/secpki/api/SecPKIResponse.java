package welroren.secpki.api;

import java.io.Serializable;

/**
 * <p>The answer of the ID server to a request of the SecPKI API ({@link SecPKIApiIntern}): a
 * status code (0: the operation succeeded) and a status message; the answers of the single
 * operations add their data.
 */
public class SecPKIResponse implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int code;
	private String body;

	/**
	 * Leaves code at 0 and body null, so a response built this way reports success with no
	 * message.
	 */
	public SecPKIResponse()
	{
	}

	/**
	 * @param code result code of the operation (0: success)
	 * @param body result text
	 */
	public SecPKIResponse(int code, String body)
	{
		this.code = code;
		this.body = body;
	}

	/** The result code of the operation; 0 if it succeeded. */
	public int getStatusCode()
	{
		return code;
	}

	/** The result text of the operation, e.g. why it failed. */
	public String getStatusMsg()
	{
		// May be null, for instance after the no-argument constructor.
		return body;
	}
}
