package welroren.secsignersigg;

import java.sql.Connection;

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
		return orgId != null && OrgHierarchy.isHierarchical(orgId, connection);
	}
}
