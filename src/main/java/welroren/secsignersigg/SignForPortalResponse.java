package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * The signatures the ID server made for a {@link welroren.secpki.bo.ReqSignForPortal}, in the order
 * of the documents (or hashes) it gave.
 */
public class SignForPortalResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 1L;

	/**
	 * One entry per document or hash in request order; stored and returned as is, not copied.
	 */
	private byte[][] signatures;


	public byte[][] getSignatures()
	{
		return signatures;
	}

	public void setSignatures(byte[][] signatures)
	{
		this.signatures = signatures;
	}
}
