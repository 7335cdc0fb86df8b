package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * The ID server's answer to an {@link AddSoftSignUnitRequest}: the id of the stored unit.
 */
public class AddSoftSignUnitResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so an answer that carries no id leaves it null.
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
