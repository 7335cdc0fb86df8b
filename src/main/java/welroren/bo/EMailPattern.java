/*
 * Holds only the id of the email group the template belongs to; defAttributes lists that single
 * name.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An email template of an email group.
 */
public class EMailPattern extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "emailGroupId" };

	/**
	 * Null until set; no check is made here.
	 */
	private Long emailGroupId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getEmailGroupId()
	{
		return emailGroupId;
	}

	public void setEmailGroupId(Long emailGroupId)
	{
		this.emailGroupId = emailGroupId;
	}
}
