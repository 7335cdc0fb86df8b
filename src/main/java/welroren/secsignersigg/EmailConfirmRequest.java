package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request to have a user's e-mail address confirmed.
 */
public class EmailConfirmRequest extends SecPKIRequest
{
	/**
	 * Fixed for the serialized form of the request; change it only when that form changes.
	 */
	private static final long serialVersionUID = 1L;

	private String userId;


	/** The SecSign ID of the user. */
	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}
}
