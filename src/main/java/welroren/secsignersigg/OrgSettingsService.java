package welroren.secsignersigg;

import java.sql.Connection;

import welroren.workflow.bo.WorkflowConf;

/**
 * <p>Settings of an organisation that follow from how it is set up.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class OrgSettingsService
{
	@Inject
	private Connection connection;

	/**
	 * Whether searches in the org can be restricted to what one org of its hierarchy sees: so in an
	 * org that has tenants or is one.
	 */
	public boolean isVisibilityRestrictionEnabled(Long orgId)
	{
		// A null org is never restricted, and no query runs for it.
		return orgId != null && OrgHierarchy.isHierarchical(orgId, connection);
	}

	/**
	 * The org's workflow configuration (see {@link WorkflowConfigService#getConfig(Long)}).
	 *
	 * @throws PortalException if it cannot be read
	 */
	public WorkflowConf getWorkflowConf(Long orgId) throws PortalException
	{
		try
		{
			// The service is looked up on every call rather than injected.
			return ServiceLocator.getService(WorkflowConfigService.class).getConfig(orgId);
		}
		catch (ConfigException | ServiceStateException e)
		{
			// Both failures reach the caller as status 500, with the cause kept.
			throw new PortalException("Cannot read the workflow configuration of org " + orgId + ": " + e.getMessage(), 500, e);
		}
	}

	/**
	 * The org's setting of the name (a value of its workflow configuration, which its stored
	 * settings make), or null when it has none.
	 *
	 * @throws PortalException if the configuration cannot be read
	 */
	public String getProperty(String name, Long orgId) throws PortalException
	{
		return getWorkflowConf(orgId).getString(name);
	}
}
