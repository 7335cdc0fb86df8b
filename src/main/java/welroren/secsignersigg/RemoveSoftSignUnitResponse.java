package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * The ID server's answer to a {@link RemoveSoftSignUnitRequest}.
 */
public class RemoveSoftSignUnitResponse extends SecPKIResponse
{
	/**
	 * Adds no fields of its own; the answer is whatever SecPKIResponse carries.
	 */
	private static final long serialVersionUID = 1L;
}
