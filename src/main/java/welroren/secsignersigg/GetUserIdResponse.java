package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * The ID server's user id of the SecSign ID of a {@link GetUserIdRequest}.
 */
public class GetUserIdResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive, so it reads 0 until set.
	 */
	private long userId;


	public long getUserId()
	{
		return userId;
	}

	public void setUserId(long userId)
	{
		this.userId = userId;
	}
}
