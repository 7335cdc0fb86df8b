package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request whether a SecSign ID exists at the ID server.
 */
public class ValidateIdRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 1L;

	/**
	 * The SecSign ID to look up; it stays null until set.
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
