package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.bo.SoftSignUnit;

/**
 * A request to store a soft sign unit at the ID server.
 */
public class AddSoftSignUnitRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 1L;

	/**
	 * The unit to store; the answer carries its new id in AddSoftSignUnitResponse.
	 */
	private SoftSignUnit softSignUnit;


	public SoftSignUnit getSoftSignUnit()
	{
		return softSignUnit;
	}

	public void setSoftSignUnit(SoftSignUnit softSignUnit)
	{
		this.softSignUnit = softSignUnit;
	}
}
