/*
 * Maps one recipient address string, within the SMTP signing configuration given by configId, to
 * the address its mails are diverted to. The three values are plain properties with no checks.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Diverts the mails of a recipient of the SMTP signing gateway.
 */
public class SmtpSignDivertTo extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all instances and returned uncopied.
	 */
	private static final String[] attributeNames = { "configId", "recipient", "divertTo" };

	private Long configId;
	private String recipient;
	private String divertTo;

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

	public String getRecipient()
	{
		return recipient;
	}

	public void setRecipient(String recipient)
	{
		this.recipient = recipient;
	}

	public String getDivertTo()
	{
		return divertTo;
	}

	public void setDivertTo(String divertTo)
	{
		this.divertTo = divertTo;
	}
}
