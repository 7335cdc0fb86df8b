package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * The ID server's answer to a {@link ValidateIdRequest}.
 */
public class ValidateIdResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 1L;

	/**
	 * This is false until setExists is called, so an unset answer reads as "does not exist".
	 */
	private boolean exists;


	/** Whether the SecSign ID exists. */
	public boolean exists()
	{
		return exists;
	}

	public void setExists(boolean exists)
	{
		this.exists = exists;
	}
}
