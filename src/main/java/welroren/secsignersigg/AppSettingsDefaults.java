package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.workflow.bo.WorkflowSettings;

/**
 * <p>The default app settings of a new org: which pages and menu entries of the signature portal
 * its users see. They are stored as the org's workflow settings (read through its WorkflowConf).
 */
public final class AppSettingsDefaults
{
	/** The settings and their default values. */
	private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

	static
	{
		// A LinkedHashMap keeps this order, so the settings are checked and inserted in the order
		// listed.
		DEFAULTS.put("showsignatureportalpages", "true");
		DEFAULTS.put("showsignatureportalpage_unstarted_workflows", "true");
		DEFAULTS.put("showsignatureportalpage_deleted_workflows", "true");
		DEFAULTS.put("showsignatureportalpage_deleted_workflows_usermenu", "true");
		DEFAULTS.put("showsignatureportalpage_archive", "true");
		DEFAULTS.put("showuserdetails_usermenu", "true");
	}

	private AppSettingsDefaults()
	{
	}

	/**
	 * Stores the default app settings of the org, those it has no value for yet.
	 */
	public static void create(Long orgId, RequestContext requestContext, Connection connection) throws SQLException, ConfigException
	{
		store(orgId, DEFAULTS, connection);
	}

	/**
	 * Stores the settings as workflow settings of the org, those it has no value for yet.
	 */
	static void store(Long orgId, Map<String, String> settings, Connection connection) throws SQLException, ConfigException
	{
		WorkflowSettingsDao2 dao = WorkflowConfigService.getSettingsFactory();
		for (Map.Entry<String, String> setting : settings.entrySet())
		{
			WorkflowSettings row = new WorkflowSettings();
			row.setOrgId(orgId);
			row.setName(setting.getKey());
			// Only names the org has no row for are inserted, and existing values are never
			// overwritten, so create may run again for the same org.
			if (dao.count(row, connection) == 0)
			{
				row.setValue(setting.getValue());
				row.setDateChanged(new Date());
				try
				{
					dao.insert(row, connection);
				}
				catch (QueryException e)
				{
					// Rows inserted earlier in this loop are not undone here; the exception names
					// the setting that failed.
					throw new ConfigException("Cannot store the setting '" + setting.getKey() + "' of org " + orgId + ": " + e.getMessage(), e);
				}
			}
		}
	}
}
