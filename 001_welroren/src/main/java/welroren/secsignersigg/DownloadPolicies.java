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
}
