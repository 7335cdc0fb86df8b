package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>The default receipts of the requests an org's users receive: what the download of a finished
 * workflow holds for its signers (documents, signatures, verification report, protocol). They are
 * stored as the org's workflow settings (read through its WorkflowConf).
 */
public final class ReceivedReceiptDefaults
{
	/** The settings and their default values. */
	private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

	/**
	 * The LinkedHashMap keeps this order for whatever iterates over it.
	 */
	static
	{
		// By default the signers' download holds every part: documents, signatures, report and
		// protocol.
		DEFAULTS.put("adddocumentsinzip_signer", "true");
		DEFAULTS.put("addsignaturesinzip_signer", "true");
		DEFAULTS.put("addvrfyreportinzip_signer", "true");
		DEFAULTS.put("addprotocolinzip_signer", "true");
	}

	private ReceivedReceiptDefaults()
	{
	}

	/**
	 * Stores the default received request receipts of the org, those it has no value for yet.
	 */
	public static void create(Long orgId, RequestContext requestContext, Connection connection) throws SQLException, ConfigException
	{
		// Only settings the org has no value for get these defaults; values it already has stay.
		AppSettingsDefaults.store(orgId, DEFAULTS, connection);
	}
}
