package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request to remove a soft sign unit from the ID server.
 */
public class RemoveSoftSignUnitRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Long, so it stays null until the setter is called.
	 */
	private Long softSignUnitId;


	public Long getSoftSignUnitId()
	{
		return softSignUnitId;
	}

	public void setSoftSignUnitId(Long softSignUnitId)
	{
		this.softSignUnitId = softSignUnitId;
	}
}
