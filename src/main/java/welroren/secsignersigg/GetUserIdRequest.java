package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request for the ID server's user id of a SecSign ID.
 */
public class GetUserIdRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 1L;

	/**
	 * The ID to look up; it is not checked here and may be null.
	 */
	private String secSignId;


	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}
}
