package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request for the profiles of SecSign IDs.
 */
public class UserRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 1L;

	/**
	 * The array is stored and returned as given, not copied; null is accepted.
	 */
	private String[] secSignIds;


	public String[] getSecSignIds()
	{
		return secSignIds;
	}

	public void setSecSignIds(String[] secSignIds)
	{
		this.secSignIds = secSignIds;
	}
}
