package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.secsignerext.AutoSignatureHelper;
import welroren.secsignerext.AutoSignaturePosition;
import welroren.workflow.bo.WorkflowContext;

/**
 * <p>The virtual signature fields of a PDF document found at the org's automatic signature
 * positions (their search phrases, see {@link AutoSignatureHelper}).
 */
public final class AutoSignatureFields
{
	/**
	 * Only static methods; no instances.
	 */
	private AutoSignatureFields()
	{
	}

	/**
	 * The fields found in the document at the automatic signature positions of the org (the
	 * chosen one, else the session's) that hold for any workflow step; null if none is found.
	 *
	 * @param documentId the document's id (its name in the log)
	 */
	public static List<SignatureFormField> detect(PdfContext pdf, String documentId, WorkflowContext workflowContext, Long sessionOrgId,
			Long orgId, RequestContext context, Connection conn) throws ConfigException, SQLException, PortalException
	{
		// The chosen org takes precedence over the session's; if both are null, null is passed on.
		Long scope = orgId != null ? orgId : sessionOrgId;
		List<AutoSignaturePosition> positions = AutoSignatureHelper.buildWorkflowAutoSignatures(pdf, documentId, workflowContext, scope, null,
				context, conn);
		if (positions == null)
		{
			// Null is passed on as null, which is not the same as an empty list of fields.
			return null;
		}
		List<SignatureFormField> fields = new ArrayList<>();
		for (AutoSignaturePosition position : positions)
		{
			// Each field gets the page its own position names.
			fields.add(SignatureFormField.of(position, pdf.getPage(position.getPage())));
		}
		Log.debug("Found " + fields.size() + " automatic signature fields in document " + documentId + ".");
		return fields;
	}
}
