package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request for the soft sign units (software keys) the ID server keeps.
 */
public class SoftSignUnitsRequest extends SecPKIRequest
{
	/**
	 * Has no fields of its own; the request data is all in SecPKIRequest.
	 */
	private static final long serialVersionUID = 1L;
}
