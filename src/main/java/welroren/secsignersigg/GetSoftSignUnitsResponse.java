package welroren.secsignersigg;

import welroren.secpki.bo.SoftSignUnit;

/**
 * The soft sign units of a {@link GetSoftSignUnitsRequest}, as a {@link SoftSignUnitsResponse}.
 */
public class GetSoftSignUnitsResponse extends SoftSignUnitsResponse
{
	private static final long serialVersionUID = 1L;

	/**
	 * The same array getUnits returns, under this response's name.
	 */
	public SoftSignUnit[] getSoftSignUnits()
	{
		return getUnits();
	}
}
