package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The id profile settings of an organisation.
 */
public class IdProfileConf extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * orgId is both the only attribute and the key field that getKeyFields returns.
	 */
	private static final String[] attributeNames = { "orgId" };

	private Long orgId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/** One row per org. */
	@Override
	public String getKeyFields()
	{
		return "orgId";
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
