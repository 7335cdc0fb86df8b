package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * The ID server's answer to a {@link CreateSoftKeyRequest}.
 */
public class CreateSoftKeyResponse extends SecPKIResponse
{
	/**
	 * Declares no fields of its own; everything it carries comes from SecPKIResponse.
	 */
	private static final long serialVersionUID = 1L;
}
