/*
 * Records the last portal login of the ID in secSignId. dateCreated is in the attribute list but
 * is not declared in this class.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The last login of a SecSign ID to the portal.
 */
public class LastPortalLogin extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "secSignId", "dateCreated" };

	private String secSignId;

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
}
