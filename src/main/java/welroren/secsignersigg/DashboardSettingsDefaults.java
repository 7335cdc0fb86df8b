package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>The default dashboard settings of a new org: what the dashboard of the signature portal
 * shows its users. They are stored as the org's workflow settings (read through its WorkflowConf).
 */
public final class DashboardSettingsDefaults
{
	/** The settings and their default values. */
	private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

	/**
	 * The LinkedHashMap keeps this order, so the settings are handed on in the order listed.
	 */
	static
	{
		DEFAULTS.put("showuserdetails_dashboard", "true");
		DEFAULTS.put("show_templates_list_if_available", "true");
		DEFAULTS.put("show_started_workflows_if_available_list_in_splitview", "true");
		DEFAULTS.put("show_signrequests_if_available_list_in_splitview", "true");
		DEFAULTS.put("showsignatureportal_workflow_options_before_quickactions", "true");
	}

	private DashboardSettingsDefaults()
	{
	}

	/**
	 * Stores the default dashboard settings of the org, those it has no value for yet.
	 */
	public static void create(Long orgId, RequestContext requestContext, Connection connection) throws SQLException, ConfigException
	{
		// Values the org already has are kept, so calling this again for an org leaves its own
		// choices alone.
		AppSettingsDefaults.store(orgId, DEFAULTS, connection);
	}
}
