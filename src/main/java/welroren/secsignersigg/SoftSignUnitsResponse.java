/*
 * Holds the soft sign units that answer a SoftSignUnitsRequest. The array is stored and returned
 * exactly as given, with no copy.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SoftSignUnit;

/**
 * The soft sign units of a {@link SoftSignUnitsRequest}.
 */
public class SoftSignUnitsResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 1L;

	private SoftSignUnit[] units;


	public SoftSignUnit[] getUnits()
	{
		return units;
	}

	public void setUnits(SoftSignUnit[] units)
	{
		this.units = units;
	}
}
