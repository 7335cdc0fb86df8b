/*
 * Declares no attributes of its own: defAttributes returns an empty array, shared by all
 * instances.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A client of an SMTP inbox.
 */
public class SmtpInboxClient extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
