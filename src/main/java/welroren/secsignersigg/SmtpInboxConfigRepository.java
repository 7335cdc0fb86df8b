/*
 * Plugs SMTP inbox configurations into the inherited BaseDao. Its only override, newEntity,
 * returns a fresh SmtpInboxConfig, and it adds no queries.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.SmtpInboxConfig;

/**
 * Data access for SMTP inbox configurations.
 */
public class SmtpInboxConfigRepository extends BaseDao<SmtpInboxConfig>
{
	public SmtpInboxConfigRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected SmtpInboxConfig newEntity()
	{
		return new SmtpInboxConfig();
	}
}
