package welroren.secsignersigg;

/**
 * <p>The settings of one org that the server holds in memory between requests
 * ({@link RequestContext#getOrgContext(Long)}): the SMTP gateway settings as last stored. The
 * mail rules of the org's users are decided from them. Null until stored or loaded.
 */
public class OrgContext
{
	private volatile SmtpSignConfigTO smtpSignConfig;
	private volatile SmtpCheckConfigTO smtpCheckConfig;
	private volatile SmtpSettings mailAdminConfig;

	public SmtpSignConfigTO getSmtpSignConfig()
	{
		return smtpSignConfig;
	}

	public void setSmtpSignConfig(SmtpSignConfigTO smtpSignConfig)
	{
		this.smtpSignConfig = smtpSignConfig;
	}

	public SmtpCheckConfigTO getSmtpCheckConfig()
	{
		return smtpCheckConfig;
	}

	public void setSmtpCheckConfig(SmtpCheckConfigTO smtpCheckConfig)
	{
		this.smtpCheckConfig = smtpCheckConfig;
	}

	public SmtpSettings getMailAdminConfig()
	{
		return mailAdminConfig;
	}

	public void setMailAdminConfig(SmtpSettings mailAdminConfig)
	{
		this.mailAdminConfig = mailAdminConfig;
	}
}
