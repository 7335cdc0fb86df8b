package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>The default receipts of the requests an org's users send: what the download of a finished
 * workflow holds for its starter (documents, signatures, verification report, protocol). They are
 * stored as the org's workflow settings (read through its WorkflowConf).
 */
public final class SentReceiptDefaults
{
	/** The settings and their default values. */
	private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

	static
	{
		// All four defaults are "true". The LinkedHashMap passes them to store in this order.
		DEFAULTS.put("adddocumentsinzip_starter", "true");
		DEFAULTS.put("addsignaturesinzip_starter", "true");
		DEFAULTS.put("addvrfyreportinzip_starter", "true");
		DEFAULTS.put("addprotocolinzip_starter", "true");
	}

	private SentReceiptDefaults()
	{
	}

	/**
	 * Stores the default sent request receipts of the org, those it has no value for yet.
	 */
	public static void create(Long orgId, RequestContext requestContext, Connection connection) throws SQLException, ConfigException
	{
		AppSettingsDefaults.store(orgId, DEFAULTS, connection);
	}
}
