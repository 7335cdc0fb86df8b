package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.SecSignerSession;
import welroren.workflow.bo.WflPfStepSigner;

/**
 * <p>The link an external signer opens a workflow step with: the signature editor page with the
 * signer's secret, which opens the signer's session ({@link SecSignerSession}).
 */
public final class SignerUrlFactory
{
	/** The path of the signature portal's pages. */
	public static final String UI_PATH = "/rest/signatureportal/v1/ui/";

	private SignerUrlFactory()
	{
	}

	/**
	 * The path (below the server's base URL) of the signature editor for the step signer.
	 */
	public static String create(WflPfStepSigner signer, RequestContext context, Connection connection) throws SQLException
	{
		// UI_PATH ends in a slash, so the result is "/rest/signatureportal/v1/ui/SignatureEditor/"
		// followed by the token; the caller puts the base URL in front.
		return UI_PATH + "SignatureEditor/" + SecSignerSession.createSignerToken(signer, context, connection);
	}
}
