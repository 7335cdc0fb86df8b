/*
 * Pairs an original subject text with its replacement, within the SMTP signing configuration given
 * by configId. Nothing here checks that either text is non-null or non-empty.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A subject replacement of the SMTP signing gateway.
 */
public class SmtpSignSubjRepl extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Same order as the fields; one array shared by every instance.
	 */
	private static final String[] attributeNames = { "configId", "original", "replacement" };

	private Long configId;
	private String original;
	private String replacement;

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

	public String getOriginal()
	{
		return original;
	}

	public void setOriginal(String original)
	{
		this.original = original;
	}

	public String getReplacement()
	{
		return replacement;
	}

	public void setReplacement(String replacement)
	{
		this.replacement = replacement;
	}
}
