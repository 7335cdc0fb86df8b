package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * The ID server's answer to storing a {@link UserProfile}.
 */
public class SetUserResponse extends SecPKIResponse
{
	/**
	 * Fixed serial version; change it only when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;
}
