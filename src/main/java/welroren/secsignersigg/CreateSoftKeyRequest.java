package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request to have the ID server create a soft key (a key and its certificate) for a SecSign ID.
 */
public class CreateSoftKeyRequest extends SecPKIRequest
{
	/**
	 * Fixed so that serialized requests stay readable when this class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Sent to the ID server exactly as set; no check is made here.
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
