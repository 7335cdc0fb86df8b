/*
 * Records one client string belonging to an SMTP signing configuration, referenced by configId;
 * nothing here checks either value.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A client of the SMTP signing gateway.
 */
public class SmtpSignClients extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Names listed in field order; the array is shared and returned uncopied.
	 */
	private static final String[] attributeNames = { "configId", "client" };

	private Long configId;
	private String client;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getConfigId()
	{
		return configId;
	}

	public void setConfigId(Long configId)
	{
		this.configId = configId;
	}

	public String getClient()
	{
		return client;
	}

	public void setClient(String client)
	{
		this.client = client;
	}
}
