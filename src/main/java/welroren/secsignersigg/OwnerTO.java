package welroren.secsignersigg;

/**
 * <p>The owner of an object, given by its user id (UserId id).
 */
public class OwnerTO extends TransferObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so null until setOwnerId is called.
	 */
	private Long ownerId;

	public Long getOwnerId()
	{
		return ownerId;
	}

	public void setOwnerId(Long ownerId)
	{
		this.ownerId = ownerId;
	}
}
