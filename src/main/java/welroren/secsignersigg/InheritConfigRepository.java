package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.bo.OrgInheritConfig;

/**
 * Data access for how tenants inherit the config types of their organisation: per org and config type one link (no configField) and the inherited field values.
 */
public class InheritConfigRepository extends BaseDao<OrgInheritConfig>
{
	public InheritConfigRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected OrgInheritConfig newEntity()
	{
		return new OrgInheritConfig();
	}

	public List<OrgInheritConfig> findByOrgId(Long orgId, Connection connection) throws SQLException
	{
		OrgInheritConfig pattern = new OrgInheritConfig();
		pattern.setOrgId(orgId);
		return find(pattern, connection);
	}

	/**
	 * The entries of the org for the config type: the link (fields == false) or the field values.
	 */
	private List<OrgInheritConfig> entries(Long orgId, String configName, boolean fields, Connection connection) throws SQLException
	{
		OrgInheritConfig pattern = new OrgInheritConfig();
		pattern.setOrgId(orgId);
		pattern.setConfigName(configName);
		List<OrgInheritConfig> entries = new ArrayList<>();
		for (OrgInheritConfig entry : find(pattern, connection))
		{
			// A row without a configField is the link of the org to the config type; a row with
			// one holds an inherited field value. Comparing with the flag keeps exactly one of the
			// two kinds.
			if ((entry.getConfigField() != null) == fields)
			{
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * The link of the org to the config type, or null.
	 */
	public OrgInheritConfig findConfig(Long orgId, String configName, Connection connection) throws SQLException
	{
		List<OrgInheritConfig> links = entries(orgId, configName, false, connection);
		// If the org has several links for the config type, the first one found is returned.
		return links.isEmpty() ? null : links.get(0);
	}

	public OrgInheritConfig findConfig(Long orgId, ConfigType configType, Connection connection) throws SQLException
	{
		return findConfig(orgId, configType.getConfigName(), connection);
	}

	/**
	 * The inherited field values of the config type for the org.
	 */
	public List<OrgInheritConfig> findConfigs(Long orgId, ConfigType configType, Connection connection) throws SQLException
	{
		return entries(orgId, configType.getConfigName(), true, connection);
	}

	/**
	 * Records that the tenant has its own copy of the config type: on the tenant's link, or on a
	 * new one that takes the flags of the link it inherits from its organisation.
	 */
	public void insertInheritConfig(Long tenantId, ConfigType configType, Connection connection) throws SQLException, ConfigException
	{
		OrgInheritConfig link = findConfig(tenantId, configType, connection);
		// The parent is only looked up when the tenant has no link of its own. An existing link
		// keeps its flags and only gets hasCopy set.
		Long parentId = link == null ? OrgHierarchy.getParent(tenantId, connection) : null;
		// If the tenant has no parent, or the parent has no link, the tenant gets a fresh link
		// with all flags unset.
		OrgInheritConfig inherited = parentId == null ? null : findConfig(parentId, configType, connection);
		OrgInheritConfig values = new OrgInheritConfig();
		// Only hasCopy is set here; these are the values of the update below.
		values.setHasCopy(true);
		try
		{
			if (link != null)
			{
				OrgInheritConfig where = new OrgInheritConfig();
				where.setId(link.getId());
				update(values, where, connection);
				return;
			}
			// The parent's link serves as a template, so its inheritance type, visible and
			// editable flags carry over. The id is cleared so the new row does not take the
			// parent's id, and org and config name are set to the tenant's.
			link = inherited != null ? inherited : new OrgInheritConfig();
			link.setId(null);
			link.setOrgId(tenantId);
			link.setConfigName(configType.getConfigName());
			link.setHasCopy(true);
			insert(link, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot record the copy of " + configType.getConfigName() + " for tenant " + tenantId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Flags may be null and are stored as given; InheritedConfigTO reads unset flags as false.
	 */
	public void createConfig(Long orgId, String configName, Long inheritanceType, Boolean visible, Boolean editable, Connection connection) throws SQLException, ConfigException
	{
		OrgInheritConfig link = new OrgInheritConfig();
		link.setOrgId(orgId);
		link.setConfigName(configName);
		link.setInheritanceType(inheritanceType);
		link.setVisible(visible);
		link.setEditable(editable);
		try
		{
			insert(link, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot create the inheritance of " + configName + " for org " + orgId + ": " + e.getMessage(), e);
		}
	}

	public void updateConfig(Long orgId, String configName, Long inheritanceType, Boolean visible, Boolean editable, Connection connection) throws SQLException, ConfigException
	{
		// The update goes by the link's id, so an org without a link fails with ConfigException
		// before anything is written.
		OrgInheritConfig link = findConfig(orgId, configName, connection);
		if (link == null)
		{
			throw new ConfigException("Org " + orgId + " has no inheritance of " + configName);
		}
		OrgInheritConfig values = new OrgInheritConfig();
		values.setInheritanceType(inheritanceType);
		values.setVisible(visible);
		values.setEditable(editable);
		OrgInheritConfig where = new OrgInheritConfig();
		where.setId(link.getId());
		try
		{
			update(values, where, connection);
		}
		catch (QueryException e)
		{
			throw new ConfigException("Cannot update the inheritance of " + configName + " for org " + orgId + ": " + e.getMessage(), e);
		}
	}
}
