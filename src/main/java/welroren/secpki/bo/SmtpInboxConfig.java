/*
 * Adds no fields; defAttributes returns the same empty name array on every call for every
 * instance.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An SMTP inbox configuration.
 */
public class SmtpInboxConfig extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
