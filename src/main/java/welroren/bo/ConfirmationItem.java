package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An item of an org that waits for an administrator's confirmation.
 */
public class ConfirmationItem extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * defAttributes returns this shared array itself; writing into it affects every instance.
	 */
	private static final String[] attributeNames = { "orgId" };

	private Long orgId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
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
