/*
 * A mail template that builds its placeholders without the base implementation and adds a
 * signature URL for the step signer. It passes the signer email where the base passes the subject.
 * It fills signer values from the step signer instead of a profile, and it reports no required
 * placeholders.
 */
package welroren.secsignerext;

import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.PortalException;
import welroren.secsignersigg.ConfigException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.secsignersigg.CollectionUtils;
import welroren.secsignersigg.UrlBuilder;

public class SignatureUrlTemplate extends PortfolioMailTemplate {
	@Override
	public Map<String, String> buildParams(MailContext mailContext, RequestContext context, Connection conn, WorkflPortfolio portfolio, Long workstepId, int portfolioKind, IdProfile profile, WflPfStepSigner wflPfStepSigner) throws ConfigException, PortalException, SQLException {
		Map<String, String> params = mailContext.buildPlaceholders(portfolio, workstepId, getSignerEmail(), portfolioKind, context, conn);
		mailContext.fillSignerPlaceholders(getSignerEmail(), null, wflPfStepSigner, portfolio, params, context, conn);

		// The returned names are joined with a comma and a space, the same way the base template
		// does it.
		params.put("DOCUMENT_NAMES", CollectionUtils.join(mailContext.visibleSignerNames(portfolio, workstepId, context, conn), ", "));

		// The URL combines the mail context's base URL with what SignerUrlFactory creates for this
		// step signer.
		params.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", UrlBuilder.build(mailContext.getBaseUrl(), SignerUrlFactory.create(wflPfStepSigner, context, conn), null));

		return params;
	}

	@Override
	public Set<String> getRequiredPlaceholders(MailContext mailContext, RequestContext context, Connection conn, WorkflPortfolio portfolio, Long workstepId, int portfolioKind, IdProfile profile, Map<String, String> params) {
		// Collections.emptySet is immutable, so callers cannot add to this result the way the base
		// set allows.
		return Collections.emptySet();
	}
}
