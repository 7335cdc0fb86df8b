package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.secsignerext.AutoSignatureHelper;
import welroren.secsignerext.AutoSignaturePosition;
import welroren.secsignerext.WorkflowDocumentRecord;

/**
 * <p>Finds the place of one automatic signature position (search phrase, page, alignment: the
 * "autosignature" parameters of a signature position) in a workflow document.
 */
public final class AutoSignatureUtil
{
	private AutoSignatureUtil()
	{
	}

	/**
	 * The place the position's search phrase gives in the document, or null if it is not found.
	 *
	 * @param size the size the request gives the signature (its place is aligned for the size the
	 *        org's annotation settings have)
	 * @param sigAnnotationId the org's annotation settings the signature is drawn with
	 */
	public static AutoSigResult findSignaturePosition(DocumentRecord document, Map<String, String> autosigParams, SigPosSizeParams size,
		Long sigAnnotationId, RequestContext context, Connection connection) throws PortalException, ConfigException, SQLException
	{
		// The cast requires a WorkflowDocumentRecord; any other record type throws
		// ClassCastException. The parameters are copied into a new map of Object values for the
		// helper.
		AutoSignaturePosition found = AutoSignatureHelper.buildSingleAutoSignature((WorkflowDocumentRecord) document,
			new LinkedHashMap<String, Object>(autosigParams), null, null, context, connection);
		// Null when the phrase is not found, otherwise the found place wrapped with its search
		// phrase.
		return found == null ? null : new AutoSigResult(found);
	}
}
