package welroren.secsignersigg;

/**
 * <p>The SMTP mail admin settings of an org.
 */
public class SmtpSettings extends TransferObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only id and orgId pass between the mail admin settings and this object.
	 */
	private Long id;
	private Long orgId;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}
}
