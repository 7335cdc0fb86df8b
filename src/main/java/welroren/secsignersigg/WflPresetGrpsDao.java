/*
 * Reads the preset group rows of one org. It builds a preset pattern holding only the org id and
 * passes it as the value of an IN condition on the group pattern's workflowPresetId.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/**
 * <p>Data access for the user groups that may start workflow presets.
 */
public class WflPresetGrpsDao extends BaseDao<WflPresetGrps>
{
	public WflPresetGrpsDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected WflPresetGrps newEntity()
	{
		return new WflPresetGrps();
	}

	/**
	 * The groups of the presets of the org.
	 */
	public List<WflPresetGrps> findByOrgId(Long orgId, Connection connection) throws SQLException, ConfigException
	{
		WorkflowPreset presets = new WorkflowPreset();
		presets.setOrgId(orgId);
		WflPresetGrps pattern = new WflPresetGrps();
		try
		{
			pattern.addCondition("workflowPresetId", BaseConfig.IN, presets);
		}
		catch (QueryException e)
		{
			// A condition the pattern refuses comes out as a ConfigException that names the org
			// and keeps the QueryException as its cause.
			throw new ConfigException("Cannot select the preset groups of org " + orgId + ": " + e.getMessage(), e);
		}
		return find(pattern, connection);
	}
}
