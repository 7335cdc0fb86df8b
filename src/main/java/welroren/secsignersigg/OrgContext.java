package welroren.secsignersigg;

/**
 * <p>The settings of one org that the server holds in memory between requests
 * ({@link RequestContext#getOrgContext(Long)}): the SMTP gateway settings as last stored. The
 * mail rules of the org's users are decided from them. Null until stored or loaded.
 */
public class OrgContext
{
	/**
	 * Volatile, so a setting stored while one request is served is seen by requests on other
	 * threads without a lock.
	 */
	private volatile SmtpSignConfigTO smtpSignConfig;
	private volatile SmtpCheckConfigTO smtpCheckConfig;
	private volatile SmtpSettings mailAdminConfig;
	/** The org's id; null for a context made without one. */
	private final Long orgId;
	/** The org's configuration (OrgConfig) as last read, or null before. */
	private volatile welroren.bo.OrgConfig config;

	public OrgContext()
	{
		this(null);
	}

	public OrgContext(Long orgId)
	{
		this.orgId = orgId;
	}

	/**
	 * The org's configuration (OrgConfig), read on first use.
	 *
	 * @throws ServiceStateException if it cannot be read
	 */
	public welroren.bo.OrgConfig getConfig(java.sql.Connection connection)
	{
		// Read once into a local so the null test and the return see the same value; two threads
		// that both find null both read from the database, and the later write is kept.
		welroren.bo.OrgConfig read = config;
		try
		{
			return read != null ? read : reloadConfig(connection);
		}
		catch (java.sql.SQLException e)
		{
			throw new ServiceStateException("Cannot read the configuration of org " + orgId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the org's configuration again, after it was stored.
	 */
	public welroren.bo.OrgConfig reloadConfig(java.sql.Connection connection) throws java.sql.SQLException
	{
		// The field is set only after the load returns, so a failed read throws and leaves the
		// previous configuration in place.
		welroren.bo.OrgConfig read = new UrlBuilder(RequestContext.current(), DbContext.current()).load(orgId, connection);
		config = read;
		return read;
	}

	/**
	 * Reads the configuration of a new org.
	 */
	public void initConfig(java.sql.Connection connection) throws java.sql.SQLException
	{
		reloadConfig(connection);
	}

	/**
	 * The sender of the org's mails: the SMTP server and sender address of the server's settings,
	 * which no org overrides.
	 */
	public EmailSender getMailSettings(java.sql.Connection connection)
	{
		return new EmailSender(RequestContext.current().getConfiguration());
	}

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
