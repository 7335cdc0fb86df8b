/*
 * Records an applicationId. The listed name column is not declared in this class, and
 * applicationId is the only field declared here.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An application of the portal API.
 */
public class PortalApiApp extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "name", "applicationId" };

	private String applicationId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getApplicationId()
	{
		return applicationId;
	}

	public void setApplicationId(String applicationId)
	{
		this.applicationId = applicationId;
	}
}
