package welroren.secsignersigg;

import java.util.Locale;

/**
 * <p>Whether the signed documents of a portfolio may be handed out (as attachments or downloads)
 * to an audience: unless the org's workflow configuration withholds them from that audience
 * ("nosigneddownload_&lt;audience&gt;", e.g. "nosigneddownload_external"), or for that kind of end
 * ("nosigneddownload_&lt;audience&gt;_&lt;kind&gt;", e.g. "nosigneddownload_starter_cancel").
 */
public class DownloadPolicies
{
	/**
	 * Whether the audience may receive the signed documents of a portfolio of the org that ended
	 * so.
	 */
	public boolean isAllowed(DownloadFactory.Kind kind, DownloadFactory.Audience audience, Long orgId) throws ConfigException
	{
		String key = "nosigneddownload_" + audience.name().toLowerCase(Locale.ROOT);
		welroren.workflow.bo.WorkflowConf config = ServiceLocator.getService(WorkflowConfigService.class).getConfig(orgId);
		return !config.isEnabled(key) && !config.isEnabled(key + "_" + kind.name().toLowerCase(Locale.ROOT));
	}

	/**
	 * Whether the audience's downloads from the org of the request's session are encrypted: where
	 * its workflow configuration asks for it ("encryptdownload_&lt;audience&gt;").
	 */
	public boolean isEncryptionRequired(DownloadFactory.Audience audience) throws ConfigException
	{
		ApplicationSession session = ServiceLocator.getInstance().findRegistered(ApplicationSession.class);
		if (session == null || session.getOrgId() == null)
		{
			return false;
		}
		welroren.workflow.bo.WorkflowConf config = ServiceLocator.getService(WorkflowConfigService.class).getConfig(session.getOrgId());
		return config.isEnabled("encryptdownload_" + audience.name().toLowerCase(Locale.ROOT));
	}
}
