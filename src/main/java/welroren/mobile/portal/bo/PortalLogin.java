package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A login of a SecSign ID to the portal, with the referrer it came from.
 */
public class PortalLogin extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * dateCreated has no field here; httpReferrerId is a Long, so a login stored without a
	 * referrer keeps null.
	 */
	private static final String[] attributeNames = { "secSignId", "httpReferrerId", "dateCreated" };

	private String secSignId;
	private Long httpReferrerId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	public Long getHttpReferrerId()
	{
		return httpReferrerId;
	}

	public void setHttpReferrerId(Long httpReferrerId)
	{
		this.httpReferrerId = httpReferrerId;
	}
}
