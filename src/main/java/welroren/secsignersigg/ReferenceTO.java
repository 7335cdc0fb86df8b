package welroren.secsignersigg;

/**
 * <p>A reference to another object by its id, e.g. to the org a new tenant belongs to.
 */
public class ReferenceTO extends TransferObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only the id is held; the kind of object it refers to is not recorded here.
	 */
	private Long refId;

	public Long getRefId()
	{
		return refId;
	}

	public void setRefId(Long refId)
	{
		this.refId = refId;
	}
}
