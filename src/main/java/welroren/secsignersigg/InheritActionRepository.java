/*
 * Stores the per-org action settings as OrgInheritAction rows: each method builds an entity
 * holding the org id, plus the action name for findAction, and hands it to BaseDao's inherited
 * find, insert or delete on the caller's connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.OrgInheritAction;

/**
 * Data access for the actions an organisation may deny its tenants.
 */
public class InheritActionRepository extends BaseDao<OrgInheritAction>
{
	public InheritActionRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected OrgInheritAction newEntity()
	{
		return new OrgInheritAction();
	}

	public List<OrgInheritAction> findByOrgId(Long orgId, Connection connection) throws SQLException
	{
		OrgInheritAction pattern = new OrgInheritAction();
		pattern.setOrgId(orgId);
		return find(pattern, connection);
	}

	/**
	 * The setting of the action for the org, or null.
	 */
	public OrgInheritAction findAction(Long orgId, ConfigName action, Connection connection) throws SQLException
	{
		OrgInheritAction pattern = new OrgInheritAction();
		pattern.setOrgId(orgId);
		// Rows are matched by the action's display name, so a row created under any other name is
		// not found here.
		pattern.setActionName(action.getDisplayName());
		List<OrgInheritAction> found = find(pattern, connection);
		// No match gives null; with several matches only the first returned is used.
		return found.isEmpty() ? null : found.get(0);
	}

	public void createAction(Long orgId, String actionName, Boolean enabled, Connection connection) throws SQLException, ConfigException
	{
		OrgInheritAction action = new OrgInheritAction();
		action.setOrgId(orgId);
		action.setActionName(actionName);
		// The flag is stored as text: String.valueOf gives "true", "false", or "null" when enabled
		// is null.
		action.setValue(String.valueOf(enabled));
		try
		{
			insert(action, connection);
		}
		catch (QueryException e)
		{
			// Query failures become a ConfigException naming the action and org; an SQLException
			// passes through unchanged.
			throw new ConfigException("Cannot create the action " + actionName + " for org " + orgId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the number of actions deleted
	 */
	public long deleteByOrgId(Long orgId, Connection connection) throws SQLException, ConfigException
	{
		OrgInheritAction pattern = new OrgInheritAction();
		pattern.setOrgId(orgId);
		return delete(pattern, connection);
	}
}
